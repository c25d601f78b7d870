package kd.fi.bcm.business.invest.api.dto;

import java.io.Serializable;

/**
 * The answer of an ownership API call: success, or a failure kind with its data (the message or
 * the messages by field).
 */
public class InvMsResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean success;
    private final String code;
    private Object data;

    /**
     * The constructor is private so results come only from success() and fail().
     */
    private InvMsResult(boolean success, String code) {
        this.success = success;
        this.code = code;
    }

    public static InvMsResult success() {
        // Code "0" marks success. Failures use the codes of ResultEnum.
        return new InvMsResult(true, "0");
    }

    public static InvMsResult fail(ResultEnum kind) {
        return new InvMsResult(false, kind.getCode());
    }

    /**
     * Returns this so a call can chain fail(...).setData(...).
     */
    public InvMsResult setData(Object data) {
        this.data = data;
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public Object getData() {
        return data;
    }

    /** Failure kinds. */
    public enum ResultEnum {
        /** The request does not pass its checks; data holds the messages by field. */
        PARAM_ERROR("1"),
        /** The work failed; data holds the message. */
        BUSINESS_EXCEPTION("2");

        private final String code;

        ResultEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
