package kd.fi.bcm.common;

/**
 * Values a check-up puts into its context: "mcstatus" tells which merge check status the run
 * belongs to, the org's entity-currency (ERpt) or reporting-currency (Rpt) check.
 */
public class ChkCtxConstant {

    /**
     * The "mcstatus" value of the entity-currency (ERpt) check.
     */
    public static final String CHECK_ORG_ERPT = "checkorgerpt";

    /**
     * The "mcstatus" value of the reporting-currency (Rpt) check.
     */
    public static final String CHECK_ORG_RPT = "checkorgrpt";
}
