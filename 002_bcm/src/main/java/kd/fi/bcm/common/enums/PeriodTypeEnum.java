package kd.fi.bcm.common.enums;

/**
 * Which period a query reads relative to the chosen one: the period itself or the one before it.
 */
public enum PeriodTypeEnum {
    CURRENT("0"),
    /**
     * Stored as text; PRE is "1", meaning the period before.
     */
    PRE("1");

    private final String index;

    PeriodTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
