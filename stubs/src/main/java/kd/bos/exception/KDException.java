// Stand-in for the host platform's base exception.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    /** The error of the code, with its message formatted with the arguments. */
    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    /** The error of the code, with its message formatted with the arguments, caused by cause. */
    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(String.format(errorCode.getMessage(), args), cause);
    }
}
