package kd.fi.bcm.common.enums;

/**
 * Kinds of extension data models, by the index their group stores.
 */
public enum ExtendDimGroupType {
    /**
     * Indexes start at "1" and are text, not ordinals.
     */
    COMMON("1"), // 通用
    TRANSACTION("2"), // 往来
    EQUITY("3"); // 权益

    private final String index;

    ExtendDimGroupType(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    /**
     * null for an unknown index.
     */
    public static ExtendDimGroupType getEnumByIndex(String index) {
        // Exact text match. Null or an unknown index gives null, not COMMON.
        for (ExtendDimGroupType type : values()) {
            if (type.index.equals(index)) {
                return type;
            }
        }
        return null;
    }
}
