/*
 * Distinguishes whether a range selection refers to dimension members or to member properties,
 * keyed by the strings "1" and "2".
 */
package kd.fi.bcm.common.enums;

public enum RangeF7PropertyCataEnum {

    /**
     * 成员
     */
    Member("1", "dimMember"),

    /**
     * 属性
     */
    Property("2", "dimMemProperty");

    private String index;
    /*
     * 预留英文描述
     */
    private String description;


    RangeF7PropertyCataEnum(String index, String description) {
        this.index = index;
        this.description = description;
    }


    public String getIndex() {
        return index;
    }

    public String getDescription() {
        return description;
    }


    /**
     * Any other string yields null. A null argument throws NullPointerException, because a Java
     * switch on a String dereferences it.
     */
    public static RangeF7PropertyCataEnum of(String type) {
        RangeF7PropertyCataEnum _enum = null;
        switch (type) {
            case "1": {
                _enum = Member;
                break;
            }
            case "2": {
                _enum = Property;
                break;
            }
            default:
                break;
        }
        return _enum;
    }


}
