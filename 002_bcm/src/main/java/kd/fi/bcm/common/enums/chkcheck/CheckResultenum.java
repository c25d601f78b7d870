package kd.fi.bcm.common.enums.chkcheck;

/**
 * Overall result of one check-up run.
 */
public enum CheckResultenum {
    /**
     * No stored codes; renaming a constant changes its name() and what valueOf accepts.
     */
    SUCCESS,
    FAIL,
    NOFORMULA
}
