/*
 * Declares the eight binary operators for one type of left operand. Variant first turns its left
 * operand into a Double, BigDecimal or error value, then picks one shared instance by that
 * operand's type code. It calls the chosen method with left, right and a result to fill.
 */
package kd.fi.bcm.spread.common.variant;

/**
 * The operators for one type of left operand.
 */
abstract class VarBase {

    /**
     * Each operator writes its outcome into result rather than returning it, so callers can pass
     * in a result Variant they already hold.
     */
    protected abstract void add(Variant left, Variant right, Variant result) throws SyntaxErrorException;

    protected abstract void subtract(Variant left, Variant right, Variant result) throws SyntaxErrorException;

    protected abstract void multiply(Variant left, Variant right, Variant result) throws SyntaxErrorException;

    protected abstract void divide(Variant left, Variant right, Variant result) throws SyntaxErrorException;

    protected abstract void mod(Variant left, Variant right, Variant result) throws SyntaxErrorException;

    protected abstract void and(Variant left, Variant right, Variant result) throws SyntaxErrorException;

    protected abstract void or(Variant left, Variant right, Variant result) throws SyntaxErrorException;

    protected abstract void xor(Variant left, Variant right, Variant result) throws SyntaxErrorException;
}
