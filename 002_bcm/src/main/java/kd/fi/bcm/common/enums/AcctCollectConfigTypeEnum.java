package kd.fi.bcm.common.enums;

/**
 * The switches of the account collect checks parameter (CM014); number is the child key the
 * switch is stored under.
 */
public enum AcctCollectConfigTypeEnum {
    /**
     * Check formula results that come out as text instead of numbers.
     */
    ISSTRINGCHECK("isstringcheck");

    private final String number;

    AcctCollectConfigTypeEnum(String number) {
        // Renaming the number stops it matching switches already stored under the old key.
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
