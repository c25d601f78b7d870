package kd.fi.bcm.common.enums.chkcheck;

/**
 * Check-up status of a report (bcm_status.checkedstatus).
 */
public enum ChkStatusEnum {
    PASS(1);

    private final int status;

    ChkStatusEnum(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
