package kd.fi.bcm.spread.formula.expr;

/**
 * A quoted string written in a formula, kept without its quotes.
 */
public class StringExpr {

    private final String value;

    public StringExpr(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
