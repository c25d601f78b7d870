package kd.fi.bcm.common.enums;

/**
 * Kinds of data collection log message; index is the value stored in the log's type field.
 */
public enum DataCollectLogEnum {
    /**
     * Stored as text in the type field, so compare strings, not ordinals.
     */
    ERROR("0"),
    TIP("1");

    public final String index;

    DataCollectLogEnum(String index) {
        this.index = index;
    }
}
