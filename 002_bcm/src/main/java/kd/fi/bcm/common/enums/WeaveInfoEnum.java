/*
 * Holds the lower-case opening text of the unit, date and currency formulas for prefix matching.
 */
package kd.fi.bcm.common.enums;

/**
 * 编制信息公式：单位、日期、币种。公式以小写前缀比较，如 unit(编制单位：)
 */
public enum WeaveInfoEnum {
    UNIT("unit("),
    DATE("date("),
    CURRENCY("currency(");

    private String formlua;

    private WeaveInfoEnum(String formlua) {
        this.formlua = formlua;
    }

    public String getFormlua() {
        return formlua;
    }
}
