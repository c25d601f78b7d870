package kd.fi.bcm.common.mq;

import java.io.Serializable;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * A message of the bcm queues: its type and a body of named values, sent as JSON text.
 */
public class MQMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    private MQMessageTypeEnum messageType;
    private Map<String, Object> sendMessage;

    /**
     * The no-argument constructor and the setters let fastjson build the object in cast.
     */
    public MQMessage() {
    }

    public MQMessage(MQMessageTypeEnum messageType) {
        this.messageType = messageType;
    }

    public MQMessageTypeEnum getMessageType() {
        return messageType;
    }

    public void setMessageType(MQMessageTypeEnum messageType) {
        this.messageType = messageType;
    }

    public Map<String, Object> getSendMessage() {
        return sendMessage;
    }

    public void setSendMessage(Map<String, Object> sendMessage) {
        this.sendMessage = sendMessage;
    }

    /**
     * The body's value of the key, or the default when the body lacks it.
     */
    public Object getSendMessageValue(String key, Object defaultValue) {
        // A null body and a body holding null for the key both give the default.
        Object value = sendMessage == null ? null : sendMessage.get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * e.g. {"messageType":"Type_DataCollect","sendMessage":{...}}
     */
    public String genSendMQFormatMessage() {
        // Written through the getters, so cast can read the text back into the same fields.
        return JSON.toJSONString(this);
    }

    /**
     * Reads the text that genSendMQFormatMessage wrote; text of another layout fails.
     */
    public static MQMessage cast(String json) {
        JSONObject obj = JSON.parseObject(json);
        // Null or blank text parses to null and is refused here. Only the type key is required;
        // the body may be absent.
        if (obj == null || !obj.containsKey("messageType")) {
            throw new IllegalArgumentException("not a bcm message: " + json);
        }
        return obj.toJavaObject(MQMessage.class);
    }
}
