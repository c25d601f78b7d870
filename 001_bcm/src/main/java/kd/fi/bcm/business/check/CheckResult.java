package kd.fi.bcm.business.check;

/**
 * What a reconciliation run gives back: an error code ("success" or "fail"), a message and its data.
 */
public class CheckResult {

    private final String errorCode;
    private final String message;
    private final Object data;

    private CheckResult(String errorCode, String message, Object data) {
        this.errorCode = errorCode;
        this.message = message;
        this.data = data;
    }

    /**
     * The message is always empty on success.
     */
    public static CheckResult success(Object data) {
        return new CheckResult("success", "", data);
    }

    /**
     * Data is always null on failure, so callers tell the outcome by the error code.
     */
    public static CheckResult fail(String message) {
        return new CheckResult("fail", message, null);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
