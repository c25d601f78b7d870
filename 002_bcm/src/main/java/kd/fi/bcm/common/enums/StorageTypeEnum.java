package kd.fi.bcm.common.enums;

/**
 * 维度成员存储类型
 */
public enum StorageTypeEnum {
    /**
     * The label comes first and the index second, the reverse of DataTypeEnum's constructor.
     */
    STORAGE(new MultiLangEnumBridge("存储", "StorageTypeEnum_0", "fi-bcm-common"), "1"),
    SHARE(new MultiLangEnumBridge("共享", "StorageTypeEnum_1", "fi-bcm-common"), "2"),
    DYNAMIC(new MultiLangEnumBridge("动态计算", "StorageTypeEnum_2", "fi-bcm-common"), "3"),
    LABEL(new MultiLangEnumBridge("标签", "StorageTypeEnum_3", "fi-bcm-common"), "4"),
    UNSHARE(new MultiLangEnumBridge("从不共享", "StorageTypeEnum_4", "fi-bcm-common"), "5");

    private MultiLangEnumBridge bridge;
    public final String index;

    StorageTypeEnum(MultiLangEnumBridge bridge, String index) {
        this.bridge = bridge;
        this.index = index;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * The index as the member entities store it, e.g. "1" for STORAGE.
     */
    public String getOIndex() {
        return index;
    }

    /**
     * The indexes of the kinds that hold their own data: stored and never-shared members.
     */
    public static java.util.List<String> getRealStorageEnumIndexs() {
        // A new fixed-size list on each call, holding "1" and "5". SHARE, DYNAMIC and LABEL are
        // left out.
        return java.util.Arrays.asList(STORAGE.getOIndex(), UNSHARE.getOIndex());
    }

    /**
     * Unknown or empty indexes give null.
     */
    public static StorageTypeEnum getStorageTypeEnumByIndex(String index) {
        for (StorageTypeEnum type : values()) {
            // Exact text match, so a null index finds nothing and returns null.
            if (type.getOIndex().equals(index)) {
                return type;
            }
        }
        return null;
    }
}
