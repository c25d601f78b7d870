package kd.fi.bcm.common.auditlog;

import kd.fi.bcm.common.enums.log.OlapOpTypeEnum;

/**
 * Reads the operation-log entries of the cube.
 */
public class LogESHelper {

    private LogESHelper() {
    }

    /**
     * The operation type a form's cube writes are logged as: report forms save reports, adjustment
     * forms adjust; any other form (or none) gives null.
     */
    public static String getOperateType(String formId) {
        if (formId == null) {
            return null;
        }
        // These ids are matched by prefix, so any form id that begins with one of these texts
        // counts, not only the exact ids.
        if (formId.startsWith("bcm_rptadjust")) {
            return OlapOpTypeEnum.ADJUST.getCode();
        }
        if (formId.startsWith("bcm_report")) {
            return OlapOpTypeEnum.REPORT_SAVE.getCode();
        }
        return null;
    }
}
