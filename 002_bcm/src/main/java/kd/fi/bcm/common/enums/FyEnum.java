package kd.fi.bcm.common.enums;

/**
 * Which year a model's begin month belongs to, as the model stores it ("beginyearofmonth").
 */
public enum FyEnum {
    CURRENT_YEAR("0", "本年"),
    LAST_YEAR("1", "上年");

    private final String code;
    private final String text;

    FyEnum(String code, String text) {
        this.code = code;
        this.text = text;
    }

    /**
     * The text of the stored code, e.g. "0" gives "本年"; empty for an unknown code.
     */
    public static String getValue(String code) {
        // Null or unknown codes give an empty string, never null. The text returned is not
        // translated.
        for (FyEnum one : values()) {
            if (one.code.equals(code)) {
                return one.text;
            }
        }
        return "";
    }
}
