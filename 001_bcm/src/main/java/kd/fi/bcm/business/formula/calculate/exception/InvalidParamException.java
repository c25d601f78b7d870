package kd.fi.bcm.business.formula.calculate.exception;

/**
 * A formula parameter that cannot be used: a wrong count, a model or member that does not exist.
 */
public class InvalidParamException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so calculation code may throw it without declaring it; the message is all it
     * carries.
     */
    public InvalidParamException(String message) {
        super(message);
    }
}
