/*
 * Carries out two-operand operators on doubles and writes the outcome, with its type tag, into the
 * result Variant it is given. add, subtract, multiply, divide and mod store a VT_DOUBLE. and, or
 * and xor first cast both operands to long, then store a VT_BIGINTEGER. divide and mod check for a
 * zero divisor before computing.
 */
package kd.fi.bcm.spread.common.variant;

import java.math.BigInteger;

/**
 * Operators on two double operands; arithmetic gives a Double, the bit operators work on the
 * whole parts and give a BigInteger.
 */
class Util {

    /**
     * Both null and FALSE give 0, so only a non-null TRUE gives 1.
     */
    static int booleanToInt(Boolean value) {
        return Boolean.TRUE.equals(value) ? 1 : 0;
    }

    static void add(double left, double right, Variant result) {
        result.setObject(left + right, Variant.VT_DOUBLE);
    }

    static void subtract(double left, double right, Variant result) {
        result.setObject(left - right, Variant.VT_DOUBLE);
    }

    static void multiply(double left, double right, Variant result) {
        result.setObject(left * right, Variant.VT_DOUBLE);
    }

    static void divide(double left, double right, Variant result) throws SyntaxErrorException {
        // A zero divisor is reported as error code 2 through ExprErr.goError before any division
        // is done.
        if (right == 0) {
            ExprErr.goError(2L, null);
        }
        result.setObject(left / right, Variant.VT_DOUBLE);
    }

    static void mod(double left, double right, Variant result) throws SyntaxErrorException {
        if (right == 0) {
            ExprErr.goError(2L, null);
        }
        result.setObject(left % right, Variant.VT_DOUBLE);
    }

    static void and(double left, double right, Variant result) {
        // The cast to long truncates toward zero, so 5.9 and 3.7 become 5 and 3, and 5 & 3 gives
        // BigInteger 1.
        result.setObject(BigInteger.valueOf((long) left).and(BigInteger.valueOf((long) right)), Variant.VT_BIGINTEGER);
    }

    static void or(double left, double right, Variant result) {
        result.setObject(BigInteger.valueOf((long) left).or(BigInteger.valueOf((long) right)), Variant.VT_BIGINTEGER);
    }

    static void xor(double left, double right, Variant result) {
        result.setObject(BigInteger.valueOf((long) left).xor(BigInteger.valueOf((long) right)), Variant.VT_BIGINTEGER);
    }
}
