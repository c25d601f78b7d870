package kd.fi.bcm.common.enums;

/**
 * Kinds of account formula, by the function name a formula is written with; the index is the
 * type the formula factory makes a model of.
 */
public enum AcctTypeEnum {
    /**
     * The balance or amount of an account.
     */
    ACCT(1, "ACCT"),
    /**
     * The cash flow of an account.
     */
    ACCTCF(2, "ACCTCF");

    /**
     * index picks the model type the formula factory builds, so keep each index unique.
     */
    public final int index;

    public final String name;

    AcctTypeEnum(int index, String name) {
        this.index = index;
        this.name = name;
    }
}
