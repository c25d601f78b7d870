package kd.fi.bcm.common.enums;

/**
 * Status of a merge progress record (fstatus of bcm_mergeprogressentity / t_bcm_mergeprogress).
 */
public enum ProgressStatusEnum {
    /**
     * Codes skip "2", so stored records may hold codes with no constant here.
     */
    PROCESSING("1"),
    FAIL("3"),
    TERMING("4"),
    TERMINATION("5");

    private final String code;

    ProgressStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
