/*
 * Holds an operator code and two operands that the parser sets after construction, and writes out
 * the left operand, then the operator, then the right operand. The ICustomerFormat decides how the
 * operator text is written and whether a nested operation is put in brackets.
 */
package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * left operator right, the operator being one of OperationType.
 */
public class BinaryOperationExpr extends OperationExpr {

    private final int operationType;

    private Expression left;

    private Expression right;

    public BinaryOperationExpr(int operationType) {
        this.operationType = operationType;
    }

    public int getOperationType() {
        return operationType;
    }

    public String getOperation() {
        return OperationType.getOperation(operationType);
    }

    public Expression getLeft() {
        return left;
    }

    public void setLeft(Expression left) {
        this.left = left;
    }

    public Expression getRight() {
        return right;
    }

    public void setRight(Expression right) {
        this.right = right;
    }

    @Override
    public void output(StringBuffer sb, ICustomerFormat format) {
        format.beforeOutput(this, sb);
        outputOperand(left, sb, format);
        // The operator text comes from OperationType and can be changed by the format, e.g. to add
        // spaces.
        sb.append(format.formatOP(getOperation()));
        outputOperand(right, sb, format);
        format.afterOutput(this, sb);
    }

    private void outputOperand(Expression operand, StringBuffer sb, ICustomerFormat format) {
        // Only binary operands can get brackets; a sign, number or reference is written as it is.
        // With the default needBracket, "1+2*3" parses as 1+(2*3) and is written back as
        // "1+(2*3)".
        if (operand instanceof BinaryOperationExpr && format.needBracket(this, (BinaryOperationExpr) operand)) {
            sb.append('(');
            operand.output(sb, format);
            sb.append(')');
        } else {
            operand.output(sb, format);
        }
    }
}
