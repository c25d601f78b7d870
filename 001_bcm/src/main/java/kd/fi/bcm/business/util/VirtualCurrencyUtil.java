package kd.fi.bcm.business.util;

import kd.fi.bcm.common.cache.MemberReader;

/**
 * Makes the virtual currency members (EC: the organization's own currency) concrete.
 */
public class VirtualCurrencyUtil {

    /**
     * The number of the organization's own currency in the model for the year and period.
     */
    public static String getECNumber(String modelNum, String orgNum, String year, String period) {
        Long orgId = MemberReader.findEntityMemberByNum(modelNum, orgNum).getId();
        // EC never looks at the process, so null is passed here. p2 is the currency number.
        return TransMemberUtil.transOrgAndCurbyOrgId(modelNum, orgId, null, "EC", 0L, 0L).p2;
    }
}
