/*
 * Pairs a localized yes or no label with a string index, "1" for Yes and "0" for No.
 */
package kd.fi.bcm.common.enums;

public enum YesOrNoEnum {

    Yes(new MultiLangEnumBridge("是", YesOrNoEnum.class.getSimpleName() + "_0", "fi-bcm-common"), "1"),
    No(new MultiLangEnumBridge("否", YesOrNoEnum.class.getSimpleName() + "_1", "fi-bcm-common"), "0"),
    ;

    private MultiLangEnumBridge bridge;

    /**
     * Public and final, so callers may read it directly as well as through getIndex.
     */
    public final String index;

    YesOrNoEnum(MultiLangEnumBridge bridge, String index) {
        this.bridge = bridge;
        this.index = index;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getIndex() {
        return index;
    }

    /**
     * Matches the index ignoring case and returns null for null or any other value, for example
     * "2".
     */
    public static YesOrNoEnum getEnumByIndex(String index) {
        YesOrNoEnum[] typeEnums = YesOrNoEnum.values();
        for (YesOrNoEnum type : typeEnums) {
            if (type.index.equalsIgnoreCase(index)) {
                return type;
            }
        }
        return null;
    }
}
