package kd.fi.bcm.common.enums.adjust;

/**
 * Row type of an adjustment entry (its "entryrowtype"): the difference rows that conversion
 * creates.
 */
public enum AdjustEntryRowTypeEnum {
    CURR_DIFF(1),
    RATE_DIFF(2);

    /**
     * A boxed Integer, so compare it with equals against a stored row type: 1 is a currency
     * difference, 2 a rate difference.
     */
    private final Integer value;

    AdjustEntryRowTypeEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
