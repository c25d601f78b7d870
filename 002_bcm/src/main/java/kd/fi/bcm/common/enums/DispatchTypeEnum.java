package kd.fi.bcm.common.enums;

/**
 * The operations an intelligent schedule entry runs (its fexecoperation value).
 */
public enum DispatchTypeEnum {

    /** Extracts data and pushes it by a data-push scheme. */
    DATA_EXTRACTION("dataextraction");

    /**
     * This is the stored fexecoperation text, which differs from name().
     */
    private final String value;

    DispatchTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
