/*
 * Lists the currency translation methods, each with a localized display name, a numeric-string
 * index and a translation factor expression. getExchangeEnumByIndex resolves stored values back to
 * constants and accepts either the index or the constant name; the factor string is then read from
 * the constant. The display name is loaded through the bridge on each getName call, so it follows
 * whichever language is active at that moment.
 */
package kd.fi.bcm.common.enums;

/**
 * @description：折算方法枚举
 * @title: ExchangeEnum
 */
public enum ExchangeEnum {

    //@formatter:off
	NONE(new MultiLangEnumBridge("不折算","ExchangeEnum_0","fi-bcm-common"),"0",""),
    TERMINAL(new MultiLangEnumBridge("\u671F\u672B\u6C47\u7387","ExchangeEnum_1","fi-bcm-common"),"1","CVT(\"exchange@ClosingRate\")"), 
    AVERAGE(new MultiLangEnumBridge("\u5E73\u5747\u6C47\u7387","ExchangeEnum_2","fi-bcm-common"),"2","CVT(\"exchange@AverageRate\")"),
    UserdefinedRate(new MultiLangEnumBridge("\u81ea\u5B9A\u4E49\u6C47\u7387","ExchangeEnum_3","fi-bcm-common"),"3","CVT(\"exchange@UserdefinedRate\")"),
    ONE(new MultiLangEnumBridge("\u6C47\u7387\u4E3A1","ExchangeEnum_4","fi-bcm-common"),"4",""), 
    UserdefinedRate1(new MultiLangEnumBridge("\u81ea\u5B9A\u4E49\u6C47\u73871","ExchangeEnum_5","fi-bcm-common"),"5","CVT(\"exchange@UserdefinedRate1\")"),
    UserdefinedRate2(new MultiLangEnumBridge("\u81ea\u5B9A\u4E49\u6C47\u73872","ExchangeEnum_6","fi-bcm-common"),"6","CVT(\"exchange@UserdefinedRate2\")"),
    UserdefinedRate3(new MultiLangEnumBridge("\u81ea\u5B9A\u4E49\u6C47\u73873","ExchangeEnum_7","fi-bcm-common"),"7","CVT(\"exchange@UserdefinedRate3\")"),
    UserdefinedRate4(new MultiLangEnumBridge("\u81ea\u5B9A\u4E49\u6C47\u73874","ExchangeEnum_8","fi-bcm-common"),"8","CVT(\"exchange@UserdefinedRate4\")"),
    UserdefinedRate5(new MultiLangEnumBridge("\u81ea\u5B9A\u4E49\u6C47\u73875","ExchangeEnum_9","fi-bcm-common"),"9","CVT(\"exchange@UserdefinedRate5\")"),
    UserdefinedRate6(new MultiLangEnumBridge("\u81ea\u5B9A\u4E49\u6C47\u73876","ExchangeEnum_10","fi-bcm-common"),"10","CVT(\"exchange@UserdefinedRate6\")"),
    UserdefinedRate7(new MultiLangEnumBridge("\u81ea\u5B9A\u4E49\u6C47\u73877","ExchangeEnum_11","fi-bcm-common"),"11","CVT(\"exchange@UserdefinedRate7\")"),
    UserdefinedRate8(new MultiLangEnumBridge("\u81ea\u5B9A\u4E49\u6C47\u73878","ExchangeEnum_12","fi-bcm-common"),"12","CVT(\"exchange@UserdefinedRate8\")"),
    UserdefinedRate9(new MultiLangEnumBridge("\u81ea\u5B9A\u4E49\u6C47\u73879","ExchangeEnum_13","fi-bcm-common"),"13","CVT(\"exchange@UserdefinedRate9\")"),
    UserdefinedRate10(new MultiLangEnumBridge("\u81ea\u5B9A\u4E49\u6C47\u7387\u0031\u0030","ExchangeEnum_14","fi-bcm-common"),"14","CVT(\"exchange@UserdefinedRate10\")"),
    BOYUserdefinedRate(new MultiLangEnumBridge("\u5E74\u521D\u81EA\u5B9A\u4E49\u6C47\u7387","ExchangeEnum_15","fi-bcm-common"),"15","CVT(\"exchange@BOYUserdefinedRate\")"),
    BOYUserdefinedRate1(new MultiLangEnumBridge("\u5E74\u521D\u81EA\u5B9A\u4E49\u6C47\u73871","ExchangeEnum_16","fi-bcm-common"),"16","CVT(\"exchange@BOYUserdefinedRate1\")"),
    BOYUserdefinedRate2(new MultiLangEnumBridge("\u5E74\u521D\u81EA\u5B9A\u4E49\u6C47\u73872","ExchangeEnum_17","fi-bcm-common"),"17","CVT(\"exchange@BOYUserdefinedRate2\")"),
    BOYUserdefinedRate3(new MultiLangEnumBridge("\u5E74\u521D\u81EA\u5B9A\u4E49\u6C47\u73873","ExchangeEnum_18","fi-bcm-common"),"18","CVT(\"exchange@BOYUserdefinedRate3\")"),
    BOYUserdefinedRate4(new MultiLangEnumBridge("\u5E74\u521D\u81EA\u5B9A\u4E49\u6C47\u73874","ExchangeEnum_19","fi-bcm-common"),"19","CVT(\"exchange@BOYUserdefinedRate4\")"),
    BOYUserdefinedRate5(new MultiLangEnumBridge("\u5E74\u521D\u81EA\u5B9A\u4E49\u6C47\u73875","ExchangeEnum_20","fi-bcm-common"),"20","CVT(\"exchange@BOYUserdefinedRate5\")"),
    BOYUserdefinedRate6(new MultiLangEnumBridge("\u5E74\u521D\u81EA\u5B9A\u4E49\u6C47\u73876","ExchangeEnum_21","fi-bcm-common"),"21","CVT(\"exchange@BOYUserdefinedRate6\")"),
    BOYUserdefinedRate7(new MultiLangEnumBridge("\u5E74\u521D\u81EA\u5B9A\u4E49\u6C47\u73877","ExchangeEnum_22","fi-bcm-common"),"22","CVT(\"exchange@BOYUserdefinedRate7\")"),
    BOYUserdefinedRate8(new MultiLangEnumBridge("\u5E74\u521D\u81EA\u5B9A\u4E49\u6C47\u73878","ExchangeEnum_23","fi-bcm-common"),"23","CVT(\"exchange@BOYUserdefinedRate8\")"),
    BOYUserdefinedRate9(new MultiLangEnumBridge("\u5E74\u521D\u81EA\u5B9A\u4E49\u6C47\u73879","ExchangeEnum_24","fi-bcm-common"),"24","CVT(\"exchange@BOYUserdefinedRate9\")"),
    BOYUserdefinedRate10(new MultiLangEnumBridge("\u5E74\u521D\u81EA\u5B9A\u4E49\u6C47\u7387\u0031\u0030","ExchangeEnum_25","fi-bcm-common"),"25","CVT(\"exchange@BOYUserdefinedRate10\")"),
    BOYRate(new MultiLangEnumBridge("\u5E74\u521D\u6C47\u7387","ExchangeEnum_26","fi-bcm-common"),"26","CVT(\"exchange@BOYRate\")"),
    BOYAverageRate(new MultiLangEnumBridge("\u5E74\u521D\u5E73\u5747\u6C47\u7387","ExchangeEnum_27","fi-bcm-common"),"27","CVT(\"exchange@BOYAverageRate\")");
    //@formatter:on


	/**
	 * 显示名称
	 */
	private MultiLangEnumBridge bridge;

    /**
     * 枚举index
     */
    public final String index;

    /**
     * 折算因子
     */
    public final String cvtFactor;

    /**
     * The index strings run from "0" to "27" in declaration order, one per constant. The factor is
     * a CVT expression naming a rate, or an empty string for NONE and ONE, which carry no rate
     * reference.
     */
    ExchangeEnum(MultiLangEnumBridge bridge, String index, String cvtFactor) {
    	this.bridge = bridge;
        this.index = index;
        this.cvtFactor = cvtFactor;
    }
    
    /**
     * Resolved through the resource manager on every call rather than cached, so the same constant
     * can return different text under different languages.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    public String getOIndex() {
        return index;
    }

    /**
     * Empty for NONE and ONE, so callers get a blank string for those two. Every other constant
     * yields CVT with its rate name; for example, AVERAGE gives CVT("exchange@AverageRate").
     */
    public String getCvtFactor() {
        return cvtFactor;
    }

    /**
     * The first pass matches every constant by index before any name matching. So "2" resolves to
     * AVERAGE by index, and "AVERAGE" resolves to it by name. No index equals a constant name, so
     * the two passes never compete for the same input.
     */
    public static ExchangeEnum getExchangeEnumByIndex(String idx) {
        for (ExchangeEnum e : ExchangeEnum.values()) {
            if (e.getOIndex().equals(idx)) {
                return e;
            }
        }
        // The second pass accepts the constant name, so values stored as names, such as "BOYRate",
        // still resolve.
        for (ExchangeEnum e : ExchangeEnum.values()) {
            if (e.name().equals(idx)) {
                return e;
            }
        }
        // Reached for null, blank or unknown input; callers receive null rather than an exception.
        return null;
    }
}
