package kd.fi.bcm.common.config;

/**
 * Row types of the CM053 scene setting: a row applies the setting or is an exception.
 */
public enum CM053TypeEnum {
    /**
     * getValue returns these string codes, not the ordinals.
     */
    APPLY("1"),
    EXCEPTION("2");

    private final String value;

    CM053TypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
