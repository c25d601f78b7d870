package kd.fi.bcm.common.config;

/**
 * Settings of parameter CM053 (scene setting): what a scene check does with an unfinished report.
 */
public enum CM053SettingEnum {
    /**
     * getValue returns these string codes, not the ordinals, so reordering the constants does not
     * change them.
     */
    NOT_CONTROL("0"),
    ONLY_TIP("1"),
    FORBIDDEN_MERGE("2");

    private final String value;

    CM053SettingEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
