/*
 * Holds a prefix operator with one operand, replaceable through setOperand, and writes the pair
 * back as formula text between the format's before and after hooks.
 */
package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * A sign written before an operand, e.g. -A1.
 */
public class UnaryOperationExpr extends OperationExpr {

    private final String operation;
    private Expression operand;

    public UnaryOperationExpr(String operation, Expression operand) {
        this.operation = operation;
        this.operand = operand;
    }

    public String getOperation() {
        return operation;
    }

    public Expression getOperand() {
        return operand;
    }

    public void setOperand(Expression operand) {
        this.operand = operand;
    }

    @Override
    public void output(StringBuffer sb, ICustomerFormat format) {
        format.beforeOutput(this, sb);
        sb.append(operation);
        // A binary operand is put in parentheses so that minus applied to A1+B1 prints as
        // -(A1+B1); written bare it would print -A1+B1, which reads as a different expression.
        if (operand instanceof BinaryOperationExpr) {
            sb.append('(');
            operand.output(sb, format);
            sb.append(')');
        } else {
            operand.output(sb, format);
        }
        format.afterOutput(this, sb);
    }
}
