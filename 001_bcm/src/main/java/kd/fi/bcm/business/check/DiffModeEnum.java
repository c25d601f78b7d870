package kd.fi.bcm.business.check;

/**
 * How a batch difference process settles the differences of reconciliation records: ACCEPT keeps
 * the difference as it is and closes the record; RECHECK reconciles the record again.
 */
public enum DiffModeEnum {
    /**
     * Written to reconciliation records as text ("0" or "1").
     */
    ACCEPT(0),
    RECHECK(1);

    private final int value;

    DiffModeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
