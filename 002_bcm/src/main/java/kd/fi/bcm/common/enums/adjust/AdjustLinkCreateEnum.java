/*
 * Lists the three ways an adjustment entry may create linked entries, each with a localized name
 * and a stored status code from "0" to "2". searchByStatus turns a stored code back into a
 * constant.
 */
package kd.fi.bcm.common.enums.adjust;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * @description 调整分录表 是否生成联动分录
 */
public enum AdjustLinkCreateEnum {
    COMMONADJUST(new MultiLangEnumBridge("不生成联动分录", AdjustLinkCreateEnum.class.getSimpleName() + "_1", "fi-bcm-common"), "0"),
    MANUALCREATEADJUST(new MultiLangEnumBridge("手动生成联动分录", AdjustLinkCreateEnum.class.getSimpleName() + "_2", "fi-bcm-common"), "1"),
    AUTOCREATEADJUST(new MultiLangEnumBridge("自动生成联动分录", AdjustLinkCreateEnum.class.getSimpleName() + "_3", "fi-bcm-common"), "2");

    private String status;
    private MultiLangEnumBridge bridge;

    AdjustLinkCreateEnum(MultiLangEnumBridge bridge, String status) {
        this.bridge = bridge;
        this.status = status;
    }

    AdjustLinkCreateEnum(String status) {
        this.status = status;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    public String getStatus() {
        return this.status;
    }

    /**
     * Exact, case-sensitive match on the code; a null or unknown code, such as "3", returns null
     * rather than throwing.
     */
    public static AdjustLinkCreateEnum searchByStatus(String status) {
        for (AdjustLinkCreateEnum value : AdjustLinkCreateEnum.values()) {
            if (value.status.equals(status)) {
                return value;
            }
        }
        return null;
    }
}
