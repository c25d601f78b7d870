package kd.fi.bcm.common.enums;

/**
 * Type of a linkage configuration entry ("linkagetype"): the source entry or a target the linkage creates.
 */
public enum LinkageTypeEnum {

    /**
     * Stored as text "1" and "2", so compare with getIndex(), not ordinal().
     */
    SOURCE("1"),

    TARGET("2");

    private final String index;

    LinkageTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
