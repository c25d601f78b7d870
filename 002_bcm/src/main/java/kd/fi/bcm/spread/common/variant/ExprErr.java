package kd.fi.bcm.spread.common.variant;

/**
 * Expression error codes: 2 division by zero, 64 an operand type the operator does not take.
 */
class ExprErr {

    static void goError(long code, String message) throws SyntaxErrorException {
        // A null message becomes "expression error " plus the code, e.g. "expression error 2".
        throw new SyntaxErrorException(code, message == null ? "expression error " + code : message);
    }
}
