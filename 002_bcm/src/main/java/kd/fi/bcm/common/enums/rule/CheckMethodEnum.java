/*
 * Defines the comparison methods a rule condition can use, each with a localized label, a numeric
 * string value and an expression template, some of which carry a %s placeholder. Most methods come
 * in positive and negated pairs that share one expression, and the negated constant's value is the
 * positive one's plus one. getEnumByExpress relies on that numbering to turn a matched expression
 * plus a "false" flag into its negated constant. The lookups differ on a miss: getEnumByValue
 * throws, while getEnumByName and getEnumByExpress return null.
 */
package kd.fi.bcm.common.enums.rule;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 检查方式
 *
 */
public enum CheckMethodEnum {
    EQUAL(new MultiLangEnumBridge("等于","CheckMethodEnum_1","fi-bcm-common"), "1" ,"=="),
    NOT_EQUAL(new MultiLangEnumBridge("不等于","CheckMethodEnum_2","fi-bcm-common"), "2", "!="),
    INCLUDE(new MultiLangEnumBridge("包含于","CheckMethodEnum_3","fi-bcm-common"), "3", "includes",true),
    NOT_INCLUDE(new MultiLangEnumBridge("不包含于","CheckMethodEnum_4","fi-bcm-common"), "4", "includes",false),
    DETAIL(new MultiLangEnumBridge("是明细成员","CheckMethodEnum_5","fi-bcm-common"), "5", "isBase(%s)",true),
    NOT_DETAIL(new MultiLangEnumBridge("不是明细成员","CheckMethodEnum_6","fi-bcm-common"), "6", "isBase(%s)",false),
    DIRECT(new MultiLangEnumBridge("是直接下级成员","CheckMethodEnum_7","fi-bcm-common"), "7", "isChild(%s)",true),
    NOT_DIRECT(new MultiLangEnumBridge("不是直接下级成员","CheckMethodEnum_8","fi-bcm-common"), "8", "isChild(%s)",false),
    SUBORDINATE(new MultiLangEnumBridge("是下级成员","CheckMethodEnum_9","fi-bcm-common"), "9", "isDescendant(%s)",true),
    NOT_SUBORDINATE(new MultiLangEnumBridge("不是是下级成员","CheckMethodEnum_10","fi-bcm-common"), "10", "isDescendant(%s)",false),
    SUBORDINATE_SELF(new MultiLangEnumBridge("是下级成员(含自己)","CheckMethodEnum_11","fi-bcm-common"), "11", "isHierarchy(%s)",true),
    NOT_SUBORDINATE_SELF(new MultiLangEnumBridge("不是下级成员(含自己)","CheckMethodEnum_12","fi-bcm-common"), "12", "isHierarchy(%s)",false),
    VALID_LEAF(new MultiLangEnumBridge("是有效明细成员(仅组织)","CheckMethodEnum_13","fi-bcm-common"), "13", "isValidBase(ctx.E.number,%s)",true),
    NOT_VALID_LEAF(new MultiLangEnumBridge("不是有效明细成员(仅组织)","CheckMethodEnum_14","fi-bcm-common"), "14", "isValidBase(ctx.E.number,%s)",false),
    VALID_CHILD(new MultiLangEnumBridge("是有效直接下级成员(仅组织)","CheckMethodEnum_15","fi-bcm-common"), "15", "isValidChild(ctx.E.number,%s)",true),
    NOT_VALID_CHILD(new MultiLangEnumBridge("不是有效直接下级成员(仅组织)","CheckMethodEnum_16","fi-bcm-common"), "16", "isValidChild(ctx.E.number,%s)",false),
    VALID_SUBORDINATE(new MultiLangEnumBridge("是有效下级成员(仅组织)","CheckMethodEnum_17","fi-bcm-common"), "17", "isValidDescendant(ctx.E.number,%s)",true),
    NOT_VALID_SUBORDINATE(new MultiLangEnumBridge("不是有效下级成员(仅组织)","CheckMethodEnum_18","fi-bcm-common"), "18", "isValidDescendant(ctx.E.number,%s)",false),
    MORE(new MultiLangEnumBridge("大于","CheckMethodEnum_19","fi-bcm-common"), "19", ">"),
    MORE_OR_EQUAL(new MultiLangEnumBridge("大于等于","CheckMethodEnum_20","fi-bcm-common"), "20", ">="),
    LESS(new MultiLangEnumBridge("小于","CheckMethodEnum_21","fi-bcm-common"), "21", "<"),
    LESS_OR_EQUAL(new MultiLangEnumBridge("小于等于","CheckMethodEnum_22","fi-bcm-common"), "22","<="),
    ;
    private MultiLangEnumBridge typeName;
    private String value;
    /**
     * The paired constants share this string, and the templates containing %s are meant to have a
     * member filled in before use.
     */
    private String express; //检查表达式
    /**
     * Kept as a Boolean object: constants built with the three-argument constructor leave it null,
     * so getDefaultCondition can return null.
     */
    private Boolean defaultCondition;

    private CheckMethodEnum(MultiLangEnumBridge typeName, String value,String express,boolean defaultCondition) {
        this.typeName = typeName;
        this.value = value;
        this.express = express;
        this.defaultCondition = defaultCondition;
    }

    /**
     * Leaves defaultCondition unset. The comparison constants EQUAL, NOT_EQUAL, MORE,
     * MORE_OR_EQUAL, LESS and LESS_OR_EQUAL use this constructor.
     */
    private CheckMethodEnum(MultiLangEnumBridge title, String value,String express) {
        this.typeName = title;
        this.value = value;
        this.express = express;
    }


    /**
     * 根据value获得枚举项
     *
     * @return CheckMethodEnum
     */
    public static CheckMethodEnum getEnumByValue(String val) {
    	// Unlike the other lookups this fails hard: an unknown or null val ends in a
    	// RuntimeException naming the value.
    	for (CheckMethodEnum item : values()) {
            if (item.value.equals(val)) {
                return item;
            }
        }
        throw new RuntimeException("error CheckMethodEnum value : " + val);
    }

    /**
     * 根据要获取的名称获得枚举项
     *
     * @return CheckMethodEnum
     */
    public static CheckMethodEnum getEnumByName(String name) {
    	// Matches against the localized label, so the result depends on the current language, and
    	// a name in another language gives null.
    	CheckMethodEnum[] arr = CheckMethodEnum.values();
        for(CheckMethodEnum item : arr){
            if(item.getTypeName().equals(name)){
                return item;
            }
        }
        return null;
    }

    /**
     * 根据表达式获得枚举项
     *
     * @return CheckMethodEnum
     */
    public static CheckMethodEnum getEnumByExpress(String express,String value,String values) {
    	CheckMethodEnum[] arr = CheckMethodEnum.values();
        for(CheckMethodEnum item : arr){
            // The first constant in declaration order whose expression matches wins, which is the
            // positive member of each shared pair, e.g. "isBase(%s)" finds DETAIL (5) before
            // NOT_DETAIL (6).
            if(item.getExpress().equals(express)){
            	//如果存在是否属性，则将存在时false的相关条件一并返回
            	if(String.valueOf(false).equals(value)||String.valueOf(false).equals(values)) {
            		int intValue = Integer.parseInt(item.getValue())+1;
            		return getEnumByValue(String.valueOf(intValue));
            	}else {
            		return item;
            	}
            }
        }
        // A null or unknown express matches no constant and gives null.
        return null;
    }

    public String getValue() {
        return value;
    }

    public String getTypeName() {
        return typeName.loadKDString();
    }
    
    public String getExpress() {
        return express;
    }
    
    public Boolean getDefaultCondition() {
		return defaultCondition;
	}

	@Override
    public String toString() {
        return getTypeName();
    }

}
