package kd.fi.bcm.common.model;

import java.io.Serializable;

/**
 * One message of a result with its kind.
 */
public class MessageInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String message;
    private final MessageTypeEnum type;

    /**
     * Private, so instances come only from newOne, and both fields are fixed after that.
     */
    private MessageInfo(String message, MessageTypeEnum type) {
        this.message = message;
        this.type = type;
    }

    /**
     * A plain message, of none of the success, tip or error kinds.
     */
    public static MessageInfo newOne(String message) {
        return new MessageInfo(message, MessageTypeEnum.INFO);
    }

    /**
     * The type is stored as given; a null type is not replaced by INFO.
     */
    public static MessageInfo newOne(String message, MessageTypeEnum type) {
        return new MessageInfo(message, type);
    }

    public String getMessage() {
        return message;
    }

    public MessageTypeEnum getType() {
        return type;
    }
}
