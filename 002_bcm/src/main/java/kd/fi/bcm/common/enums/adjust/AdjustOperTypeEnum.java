package kd.fi.bcm.common.enums.adjust;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Operations on adjustments that run as batch tasks and write dimension operation logs.
 */
public enum AdjustOperTypeEnum {

    PERIODCONTINUEOPERATION("periodcontinue", new MultiLangEnumBridge("跨期延续", "AdjustOperTypeEnum_0", "fi-bcm-common")),  // 调整分录跨期延续

    CHECKTARLINKREPEATOPERATION("checktarlinkrepeat", new MultiLangEnumBridge("联动目标重复检查", "AdjustOperTypeEnum_1", "fi-bcm-common")), // 联动目标重复检查

    SPILTSHAREOPERATION("spiltshare", new MultiLangEnumBridge("拆分共享", "AdjustOperTypeEnum_2", "fi-bcm-common")); // 调整抵销拆分共享

    /**
     * The key of the operation; getName gives only the translated label, which changes with the
     * language.
     */
    private final String value;

    private final MultiLangEnumBridge name;

    AdjustOperTypeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** The operation's name for messages and logs. */
    public String getName() {
        // Resolved on every call, so the text follows the language in effect at that call.
        return name.loadKDString();
    }
}
