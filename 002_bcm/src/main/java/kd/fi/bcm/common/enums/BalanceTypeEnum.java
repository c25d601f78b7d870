package kd.fi.bcm.common.enums;

/**
 * How an adjustment's entries must balance ("balancetype" of an adjustment): BALANCE means the
 * debits and credits of each entry group net to zero.
 */
public enum BalanceTypeEnum {

    /**
     * This is the only value defined; any other stored value matches no constant.
     */
    BALANCE("1");

    private final String value;

    BalanceTypeEnum(String value) {
        this.value = value;
    }

    /**
     * The value the adjustment stores.
     */
    public String getValue() {
        return value;
    }
}
