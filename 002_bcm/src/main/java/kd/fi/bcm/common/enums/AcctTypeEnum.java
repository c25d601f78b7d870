package kd.fi.bcm.common.enums;

/**
 * Kinds of account formula, by the function name a formula is written with.
 */
public enum AcctTypeEnum {
    /**
     * The balance or amount of an account.
     */
    ACCT("ACCT");

    public final String name;

    AcctTypeEnum(String name) {
        this.name = name;
    }
}
