package kd.fi.bcm.common.enums.innertrade;

/**
 * How a dimension member is shown in an intercompany report cell.
 */
public enum IntrDimDisplayModeEnum {

    NUMBER("1"),
    NAME("2"),
    NUMBERANDNAME("3");

    public final String value;

    IntrDimDisplayModeEnum(String value) {
        this.value = value;
    }

    /**
     * The mode stored under the value; number and name when the value is unknown or blank.
     */
    public static IntrDimDisplayModeEnum getEnumByValue(String value) {
        for (IntrDimDisplayModeEnum mode : values()) {
            if (mode.value.equals(value)) {
                return mode;
            }
        }
        // Never returns null: an unknown, blank or null value falls back to showing number and
        // name.
        return NUMBERANDNAME;
    }
}
