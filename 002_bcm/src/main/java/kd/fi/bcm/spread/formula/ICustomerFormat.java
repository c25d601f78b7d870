package kd.fi.bcm.spread.formula;

import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * Hooks for writing an expression tree back to text: called around each expression, for each
 * operator, and to decide whether an inner operation is put in brackets.
 */
public interface ICustomerFormat {

    /**
     * Called before anything of ex is written, so sb.length() at this point is where the text of
     * ex starts.
     */
    void beforeOutput(Expression ex, StringBuffer sb);

    /**
     * Called after all of ex, including its operands and brackets inside it, is written.
     */
    void afterOutput(Expression ex, StringBuffer sb);

    /**
     * Receives the operator text, e.g. "<>", and returns what is written in its place.
     */
    String formatOP(String op);

    /**
     * Whether the operand expression of myself is written in brackets. By default it always is,
     * which keeps the evaluation order of the tree whatever the operators.
     */
    default boolean needBracket(BinaryOperationExpr myself, BinaryOperationExpr expression) {
        return true;
    }
}
