package kd.fi.bcm.common.enums;

/**
 * Scales of money values: a negative value rounds to that power of ten (-3 to thousands), 0 to units, a
 * positive one to that many decimal places.
 */
public enum CurrencyScaleEnum {

    /**
     * Values run from "-4" to "15" in declared order. value(...) matches text exactly, so "03" or
     * " 3" gives null.
     */
    TENTHOUSAND("-4"),
    THOUSAND("-3"),
    HUNDRED("-2"),
    TEN("-1"),
    ONE("0"),
    ONESCALE("1"),
    TWOSCALE("2"),
    THIRDSCALE("3"),
    FOURSCALE("4"),
    FIVESCALE("5"),
    SIXSCALE("6"),
    SEVENSCALE("7"),
    EIGHTSCALE("8"),
    NINESCALE("9"),
    TENSCALE("10"),
    ELEVENSCALE("11"),
    TWELVESCALE("12"),
    THIRTYSCALE("13"),
    FOURTYSCALE("14"),
    FIFTYSCALE("15");

    public final String value;

    CurrencyScaleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The scale of that value, null for none.
     */
    public static CurrencyScaleEnum value(String value) {
        // Linear scan over the 20 constants. A null value finds no match and returns null without
        // throwing.
        for (CurrencyScaleEnum scale : values()) {
            if (scale.value.equals(value)) {
                return scale;
            }
        }
        return null;
    }
}
