package kd.fi.bcm.common.enums;

/**
 * Journal type of an adjustment ("journaltype"): valid for its period only, or carried on through the year.
 */
public enum JournalTypeEnum {

    /**
     * Stored keys start at 1, so each key is one more than its ordinal.
     */
    PERIOD(1),

    YEAR(2);

    private final int key;

    JournalTypeEnum(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
