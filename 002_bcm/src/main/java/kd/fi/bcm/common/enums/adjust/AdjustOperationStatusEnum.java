package kd.fi.bcm.common.enums.adjust;

/**
 * Status of an adjustment operation record: started, succeeded, completed with some errors, or failed.
 */
public enum AdjustOperationStatusEnum {

    STARTSTATUS(0),

    SUCCESSSTATUS(1),

    COMPLETEDSTATUS(2),

    ERRORSTATUS(3);

    /**
     * Codes 0 to 3 follow the declaration order; reordering the constants does not change the
     * stored codes.
     */
    private final int status;

    AdjustOperationStatusEnum(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
