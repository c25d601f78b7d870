package kd.fi.bcm.common.enums;

/**
 * Check status of an adjustment (its "checkstatus").
 */
public enum RptAdjustCheckStatusEnum {
    /**
     * Stored as text, so compare with getStatus(), not ordinal().
     */
    NOTCHECKED("0"),
    PASS("1"),
    FAIL("2");

    private final String status;

    RptAdjustCheckStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
