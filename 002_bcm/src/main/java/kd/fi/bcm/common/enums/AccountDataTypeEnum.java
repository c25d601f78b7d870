package kd.fi.bcm.common.enums;

/**
 * Data types of account members by their numeric code (the same codes as {@link DataTypeEnum}).
 */
public enum AccountDataTypeEnum {

    /**
     * Same codes as DataTypeEnum's DATETP "4" and ENUMTP "6", held here as ints.
     */
    DATE(4),
    ENUM(6);

    private final int index;

    AccountDataTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
