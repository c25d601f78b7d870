// Stand-in for the host platform's business exception.
package kd.bos.exception;

import kd.bos.dataentity.resource.ResManager;

public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDBizException(String message) {
        super(message);
        this.errorCode = null;
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode) {
        this(cause, errorCode, new Object[0]);
    }

    /** The message is the error code's text with the arguments applied. */
    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String format(ErrorCode errorCode, Object[] args) {
        return errorCode == null ? null : ResManager.loadKDString(errorCode.getMessage(), null, null, args);
    }
}
