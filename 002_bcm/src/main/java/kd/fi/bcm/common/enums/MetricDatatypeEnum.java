package kd.fi.bcm.common.enums;

/**
 * Data types of extension fields, by stored index.
 */
public enum MetricDatatypeEnum {
    /**
     * These differ from DataTypeEnum's codes: here "3" is DATE, while there "3" is TXT.
     */
    NUMBER("1"),
    TEXT("2"),
    DATE("3");

    public final String index;

    MetricDatatypeEnum(String index) {
        this.index = index;
    }
}
