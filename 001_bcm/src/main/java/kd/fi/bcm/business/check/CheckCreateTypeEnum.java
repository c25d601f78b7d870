package kd.fi.bcm.business.check;

/**
 * How a reconciliation was started, written on its records (bcm_checkrecord.createtype).
 */
public enum CheckCreateTypeEnum {
    /**
     * Stored as text on records, so changing a value changes what existing records mean.
     */
    MANUAL("1"),
    SCHEDULE("2");

    private final String value;

    CheckCreateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
