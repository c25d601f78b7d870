package kd.fi.bcm.spread.formula.expr;

import java.util.ArrayDeque;
import java.util.Deque;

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
        // A plain format: the hooks do nothing and operators are kept, while brackets follow the
        // default needBracket.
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

    /**
     * The formula text with every part that carries a special show style shown as that style.
     */
    public String castSpecShowStyle() {
        StringBuffer sb = new StringBuffer();
        // The before and after hooks nest like the tree, so this stack pairs each expression with
        // the position where its text began.
        Deque<Integer> starts = new ArrayDeque<>();
        output(sb, new ICustomerFormat() {

            @Override
            public void beforeOutput(Expression ex, StringBuffer sb) {
                starts.push(sb.length());
            }

            @Override
            public void afterOutput(Expression ex, StringBuffer sb) {
                int start = starts.pop();
                if (ex.specialShowStyle != null) {
                    // Replaces the whole text of the expression, including its operands and any
                    // styles they received. Brackets that the parent writes around it stay outside
                    // the replacement.
                    sb.replace(start, sb.length(), ex.specialShowStyle);
                }
            }

            @Override
            public String formatOP(String op) {
                return op;
            }
        });
        return sb.toString();
    }
}
