package kd.fi.bcm.business.olap.verify;

import kd.fi.bcm.business.period.PeriodSettingHelper;

/**
 * Checks made before data of an org is written to the cube.
 */
public class OlapDataVerifyServiceHelper {

    private OlapDataVerifyServiceHelper() {
    }

    /**
     * Whether the org's data period is open (bcm_orgperiodstatus "datastatus") in the scenario,
     * year and period.
     */
    public static boolean checkPeriodOpenStatus(Long modelId, String modelNumber, String orgNumber, Long scenarioId, Long yearId, Long periodId) {
        // The status is read by model id and org number, with "datastatus" choosing which of the
        // period's statuses is checked.
        return PeriodSettingHelper.checkPeriodStatus(modelId, orgNumber, scenarioId, yearId, periodId, "datastatus");
    }
}
