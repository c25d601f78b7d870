package kd.fi.bcm.common.enums.chkcheck;

/**
 * Check-up status of a report (bcm_status.checkedstatus and chkresult).
 */
public enum ChkStatusEnum {
    PASS(1),
    UNPASS(2),
    NOFORMULA(3),
    UNCHECK(4),
    CHECKING(5);

    private final int status;

    ChkStatusEnum(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * The status stored as that code; null for an unknown code.
     */
    public static ChkStatusEnum getStatusEnum(int status) {
        // A linear search over five constants; callers must handle null, for example for code 0 or
        // 6.
        for (ChkStatusEnum value : values()) {
            if (value.status == status) {
                return value;
            }
        }
        return null;
    }
}
