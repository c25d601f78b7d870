/*
 * Holds a BigDecimal as written in a formula and writes it back in plain decimal form.
 */
package kd.fi.bcm.spread.formula.expr;

import java.math.BigDecimal;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * A number written in a formula.
 */
public class NumberExpr extends Expression {

    private final BigDecimal value;

    public NumberExpr(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal getValue() {
        return value;
    }

    @Override
    public void output(StringBuffer sb, ICustomerFormat format) {
        format.beforeOutput(this, sb);
        // toPlainString avoids exponent form: a value with scale -3 is written as "1000", not as
        // "1E+3".
        sb.append(value.toPlainString());
        format.afterOutput(this, sb);
    }
}
