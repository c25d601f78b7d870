/*
 * Pairs each import mode's stored code with a multilingual name, and getNameByCode turns a stored
 * code into that name.
 */
package kd.fi.bcm.common.enums.integration;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 集成方案导入模式：合并导入或导入覆盖（importmode of bcm_isimportmode）
 */
public enum ISImpModeEnum {

    MERGEIMPORT("1", new MultiLangEnumBridge("合并导入", "ISImpModeEnum_0", "fi-bcm-common")),
    REPLACEIMPORT("2", new MultiLangEnumBridge("导入覆盖", "ISImpModeEnum_1", "fi-bcm-common"));

    private final String code;
    private final MultiLangEnumBridge bridge;

    ISImpModeEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    /**
     * The name of the mode with that code; null for an unknown code.
     */
    public static String getNameByCode(String code) {
        // Matches by exact code: "1" gives the merge-import name and "2" the overwrite name. Any
        // other code, including null, gives null, because equals runs on the constant's code.
        for (ISImpModeEnum mode : values()) {
            if (mode.code.equals(code)) {
                return mode.bridge.loadKDString();
            }
        }
        return null;
    }
}
