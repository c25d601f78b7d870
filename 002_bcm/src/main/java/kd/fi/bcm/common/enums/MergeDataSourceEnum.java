package kd.fi.bcm.common.enums;

/**
 * Where a consolidation node takes its data from. CSTE: the node takes the converted and merged
 * result of its children as it stands, so it is handled like a detail node.
 */
public enum MergeDataSourceEnum {
    DEFAULT("0"),
    CSTE("1");

    private final String index;

    MergeDataSourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    /**
     * DEFAULT for an unknown or empty index.
     */
    public static MergeDataSourceEnum getEnumByIndex(String index) {
        // Any index that matches nothing, null included, falls back to DEFAULT, so this never
        // returns null. Callers cannot tell an unknown index from "0".
        for (MergeDataSourceEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return DEFAULT;
    }
}
