/*
 * Gives the two operation log results, success and failure; getName resolves each one's
 * multi-language text through its bridge on every call.
 */
package kd.fi.bcm.common.enums.status;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Result of an operation as written into operation logs.
 */
public enum ResultStatusEnum {
    SUCCESS(new MultiLangEnumBridge("成功", "ResultStatusEnum_0", "fi-bcm-common")),
    FAIL(new MultiLangEnumBridge("失败", "ResultStatusEnum_1", "fi-bcm-common"));

    private final MultiLangEnumBridge bridge;

    ResultStatusEnum(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
