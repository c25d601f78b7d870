package kd.fi.bcm.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * A business rule that cannot run: a wrong call in its script or data it cannot use.
 */
public class BizRuleException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public BizRuleException(String message) {
        super(message);
    }

    public BizRuleException(Throwable cause) {
        // Copies the cause's message, then chains the cause so that logs keep its stack trace.
        super(cause.getMessage());
        initCause(cause);
    }

    public BizRuleException(ErrorCode errorCode, Object... args) {
        // No message of its own is passed; the text comes from the error code and its arguments.
        super(null, errorCode, args);
    }
}
