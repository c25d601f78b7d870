// Stand-in for the host platform's error code helper.
package kd.bos.login.utils;

import kd.bos.exception.ErrorCode;

public final class ErrorCodeUtils {

    public static final String SYSTEM_ERROR = "SystemError";

    private ErrorCodeUtils() {
    }

    /** A system error code carrying the message. */
    public static ErrorCode getSystemErrorCode(String message) {
        return new ErrorCode(SYSTEM_ERROR, message);
    }
}
