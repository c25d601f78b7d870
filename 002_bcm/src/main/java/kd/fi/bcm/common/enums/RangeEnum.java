package kd.fi.bcm.common.enums;

/**
 * Member range ("scope") of a dimension member: which members around the member a setting covers.
 * VALUE_10000 and VALUE_20000 stand for the range ids at or above them.
 */
public enum RangeEnum {

    /**
     * Ids step by ten but skip 80 and 100, so getRangeByVal gives null for those.
     */
    VALUE_10(10, new MultiLangEnumBridge("仅自身", "RangeEnum_0", "fi-bcm-common")),

    VALUE_20(20, new MultiLangEnumBridge("直接下级(不含本级)", "RangeEnum_1", "fi-bcm-common")),

    VALUE_30(30, new MultiLangEnumBridge("直接下级(含本级)", "RangeEnum_2", "fi-bcm-common")),

    VALUE_40(40, new MultiLangEnumBridge("所有下级(不含本级)", "RangeEnum_3", "fi-bcm-common")),

    VALUE_50(50, new MultiLangEnumBridge("所有下级(含本级)", "RangeEnum_4", "fi-bcm-common")),

    VALUE_60(60, new MultiLangEnumBridge("同级(不含本级)", "RangeEnum_5", "fi-bcm-common")),

    VALUE_70(70, new MultiLangEnumBridge("同级(含本级)", "RangeEnum_6", "fi-bcm-common")),

    VALUE_90(90, new MultiLangEnumBridge("所有明细", "RangeEnum_7", "fi-bcm-common")),

    VALUE_110(110, new MultiLangEnumBridge("所有非明细", "RangeEnum_8", "fi-bcm-common")),

    /**
     * Only the exact ids 10000 and 20000 resolve here; getRangeByVal(10001) gives null even though
     * the id is at or above 10000.
     */
    VALUE_10000(10000, new MultiLangEnumBridge("属性值", "RangeEnum_9", "fi-bcm-common")),

    VALUE_20000(20000, new MultiLangEnumBridge("自定义属性值", "RangeEnum_10", "fi-bcm-common"));

    private final int value;

    private final MultiLangEnumBridge bridge;

    RangeEnum(int value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public int getValue() {
        return value;
    }

    /**
     * The range id as text, as formula parameters write it.
     */
    public String getNumber() {
        // e.g. VALUE_50 gives "50".
        return String.valueOf(value);
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * null when no range has the value.
     */
    public static RangeEnum getRangeByVal(int value) {
        // Linear exact match over the 11 constants.
        for (RangeEnum range : values()) {
            if (range.value == value) {
                return range;
            }
        }
        return null;
    }
}
