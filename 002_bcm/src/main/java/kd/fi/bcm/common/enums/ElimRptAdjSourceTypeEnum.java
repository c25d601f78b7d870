package kd.fi.bcm.common.enums;

/**
 * How an adjustment was created (its "sourcetype").
 */
public enum ElimRptAdjSourceTypeEnum {
    /**
     * The stored int sourcetype. Values equal ordinals, but compare them with getValue().
     */
    MANUAL(0),
    AUTO(1),
    LINK(2),
    SHARE(3),
    CONTINUE(4),
    SHEETINV(5);

    private final int value;

    ElimRptAdjSourceTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
