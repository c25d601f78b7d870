package kd.fi.bcm.common.enums;

/**
 * Debit/credit direction of an account ("drcrdirect"): debit adds and credit subtracts, or the other way round.
 */
public enum DrCRDirectEnum {

    /**
     * Stored as "1" and "2", so compare with getOIndex(), not ordinal().
     */
    BORROW_PLUS_lOAN_MINUS("1"),

    BORROW_MINUS_lOAN_PLUS("2");

    private final String oIndex;

    DrCRDirectEnum(String oIndex) {
        this.oIndex = oIndex;
    }

    public String getOIndex() {
        return oIndex;
    }
}
