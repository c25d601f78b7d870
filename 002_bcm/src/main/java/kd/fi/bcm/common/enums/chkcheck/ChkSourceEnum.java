package kd.fi.bcm.common.enums.chkcheck;

/**
 * What started a check-up (context property "chksourcetype").
 */
public enum ChkSourceEnum {
    /**
     * No code field; only the constant name identifies a source, so renaming one changes its
     * value.
     */
    REPORT,
    MERGE,
    INTELLIGENT_SCHEDULE
}
