/*
 * Lists the moments at which a business rule may run, each constant holding a stored code, a show
 * number and a localized label. Both lookups scan the constants in declaration order and fall back
 * to ALL when nothing matches, so an unknown or null input yields ALL rather than an exception.
 */
package kd.fi.bcm.common.enums.rule;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 业务规则的执行时机
 *
 */
public enum BizRuleExecuteTypeEnum {

    /**
     * ALL has code "0" and is also what both lookups return when no constant matches.
     */
    ALL("0", "All", new MultiLangEnumBridge("默认", "BizRuleExecuteTypeEnum_0", "fi-bcm-common")),
    RPT_ONLY("1", "RptOnly", new MultiLangEnumBridge("仅报表", "BizRuleExecuteTypeEnum_1", "fi-bcm-common")),
    XSYN_ONLY("2", "XSynOnly", new MultiLangEnumBridge("仅拓展数据同步", "BizRuleExecuteTypeEnum_2", "fi-bcm-common")),
    INT_ONLY("3", "IntOnly", new MultiLangEnumBridge("仅集成方案", "BizRuleExecuteTypeEnum_3", "fi-bcm-common")),
    EQUITY_ONLY("4", "EquityOnly", new MultiLangEnumBridge("仅权益底稿", "BizRuleExecuteTypeEnum_4", "fi-bcm-common")),
    INVEST_ONLY("5", "InvestOnly", new MultiLangEnumBridge("仅股权重算", "BizRuleExecuteTypeEnum_5", "fi-bcm-common")),
    ADJEJE_ONLY("6", "ADJEJEOnly", new MultiLangEnumBridge("仅调整抵销", "BizRuleExecuteTypeEnum_6", "fi-bcm-common")),
    INTR_ONLY("7", "INTROnly", new MultiLangEnumBridge("仅交易底稿", "BizRuleExecuteTypeEnum_7", "fi-bcm-common")),
    EXTCONV_ONLY("8", "ExtConvOnly", new MultiLangEnumBridge("仅拓展数据折算", "BizRuleExecuteTypeEnum_8", "fi-bcm-common"));

    private final String code;
    private final String showNumber;
    private final MultiLangEnumBridge description;

    BizRuleExecuteTypeEnum(String code, String showNumber, MultiLangEnumBridge description) {
        this.code = code;
        this.showNumber = showNumber;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getShowNumber() {
        return showNumber;
    }

    /**
     * The label is resolved through the language bridge on every call, so the text follows the
     * current language rather than being cached here.
     */
    public String getDescription() {
        return description.loadKDString();
    }

    /**
     * Compares with type.getCode().equals(code), so a null code matches nothing and returns ALL,
     * e.g. "9" also gives ALL.
     */
    public static BizRuleExecuteTypeEnum getEnumByCode(String code) {
        for (BizRuleExecuteTypeEnum type : BizRuleExecuteTypeEnum.values()) {
            if (type.getCode().equals(code)) {
                return type;
            }
        }
        return ALL;
    }

    public static BizRuleExecuteTypeEnum getEnumByShowNumber(String showNumber) {
        for (BizRuleExecuteTypeEnum type : BizRuleExecuteTypeEnum.values()) {
            if (type.getShowNumber().equals(showNumber)) {
                return type;
            }
        }
        return ALL;
    }
}
