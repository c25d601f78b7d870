package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * A quoted string written in a formula, kept without its quotes; written out with them, while
 * toString gives the bare text.
 */
public class StringExpr extends Expression {

    private final String value;

    public StringExpr(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public void output(StringBuffer sb, ICustomerFormat format) {
        format.beforeOutput(this, sb);
        // Inner quotes are written as they stand; they are not doubled.
        sb.append('"').append(value).append('"');
        format.afterOutput(this, sb);
    }

    @Override
    public String toString() {
        // The text has no quotes, unlike output. A tree holding this node still writes it quoted,
        // since the tree goes through output.
        return value;
    }
}
