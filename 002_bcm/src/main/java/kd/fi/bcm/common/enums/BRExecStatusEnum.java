package kd.fi.bcm.common.enums;

/**
 * The state of a business rule execution record (bcm_brexecuteinfoentity.execstatus).
 */
public enum BRExecStatusEnum {

    /**
     * Codes are text, so compare them with getIndex(), not ordinal().
     */
    EXECUTING("0"),
    SUCCESS("1"),
    FAILED("2");

    private final String index;

    BRExecStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
