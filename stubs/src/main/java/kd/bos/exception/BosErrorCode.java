// Stand-in for the host platform's common error codes.
package kd.bos.exception;

public final class BosErrorCode {

    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "system error");

    private BosErrorCode() {
    }
}
