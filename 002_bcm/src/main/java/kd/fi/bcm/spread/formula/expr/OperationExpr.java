package kd.fi.bcm.spread.formula.expr;

/**
 * An expression made of an operator applied to operands.
 */
public abstract class OperationExpr extends Expression {
}
