/*
 * Lists the operation items written into operation logs. Each constant holds a bridge with its
 * default text, resource id and the fi-bcm-common project, and getName resolves the text through
 * that bridge.
 */
package kd.fi.bcm.common.enums.log;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Operation items written into operation logs.
 */
public enum OpItemEnum {
    ISSHOW(new MultiLangEnumBridge("是否显示", "OpItemEnum_0", "fi-bcm-common")),
    ISOPEN(new MultiLangEnumBridge("是否启用", "OpItemEnum_1", "fi-bcm-common")),
    ENABLE(new MultiLangEnumBridge("启用", "OpItemEnum_2", "fi-bcm-common")),
    DISABLE(new MultiLangEnumBridge("禁用", "OpItemEnum_3", "fi-bcm-common")),
    EXPORT(new MultiLangEnumBridge("导出", "OpItemEnum_4", "fi-bcm-common")),
    EXEC_CONVERT(new MultiLangEnumBridge("执行折算", "OpItemEnum_5", "fi-bcm-common")),
    EXEC_CALCULATE(new MultiLangEnumBridge("执行计算", "OpItemEnum_6", "fi-bcm-common"));

    private final MultiLangEnumBridge bridge;

    OpItemEnum(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }

    public String getName() {
        // The text is resolved on each call and is not kept in the constant.
        return bridge.loadKDString();
    }
}
