package kd.fi.bcm.common.enums.chkcheck;

/**
 * Which process groups a check-up reports on (context property "report_process_mode"): both the
 * entity-currency and the parent-currency group, or the entity-currency group only.
 */
public enum ChkCheckReportModeEnum {
    MIX("mix"),
    ONLY_ERPT("onlyerpt");

    /**
     * Value of report_process_mode: MIX covers both process groups, ONLY_ERPT only the
     * entity-currency one.
     */
    private final String mode;

    ChkCheckReportModeEnum(String mode) {
        this.mode = mode;
    }

    public String getMode() {
        return mode;
    }
}
