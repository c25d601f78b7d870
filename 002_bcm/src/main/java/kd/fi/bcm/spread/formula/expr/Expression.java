package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * A node of a parsed formula.
 */
public abstract class Expression {

    /**
     * How the expression is shown instead of its text, e.g. the periods a P formula sums up.
     */
    private String specialShowStyle;

    public void setSpecialShowStyle(String specialShowStyle) {
        this.specialShowStyle = specialShowStyle;
    }

    /**
     * Writes this expression as formula text into sb, letting the format adjust it.
     */
    public abstract void output(StringBuffer sb, ICustomerFormat format);

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        output(sb, new ICustomerFormat() {

            @Override
            public void beforeOutput(Expression ex, StringBuffer sb) {
            }

            @Override
            public void afterOutput(Expression ex, StringBuffer sb) {
            }

            @Override
            public String formatOP(String op) {
                return op;
            }
        });
        return sb.toString();
    }
}
