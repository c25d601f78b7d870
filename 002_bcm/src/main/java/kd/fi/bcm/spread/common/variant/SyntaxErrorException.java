package kd.fi.bcm.spread.common.variant;

/**
 * An expression that cannot be evaluated, with its error code.
 */
public class SyntaxErrorException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    /**
     * The ExprErr code, kept apart from the message, e.g. 2 for division by zero.
     */
    private final long code;

    public SyntaxErrorException(long code, String message) {
        super(message);
        this.code = code;
    }

    public long getCode() {
        return code;
    }
}
