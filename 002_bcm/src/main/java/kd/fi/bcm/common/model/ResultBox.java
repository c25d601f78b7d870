/*
 * Gathers the messages of a processing run and sorts each one into a success, tip or error list,
 * while messageList keeps every message in arrival order. It also holds a code and an untyped data
 * payload. The box counts as successful only while it has no errors and no tips. The Supplier
 * overloads therefore run only until the first tip or error, which lets chained steps stop early.
 * append merges another box's messages and takes over its code.
 */
package kd.fi.bcm.common.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * @description 结果类型
 */
public class ResultBox {
    /**
     * 处理结果编码
     */
    private String code;
    /**
     * 结果消息
     */
    private final List<MessageInfo> messageList = new ArrayList<>();
    /**
     * 成功消息
     */
    private final List<MessageInfo> successList = new ArrayList<>();
    /**
     * 提示消息
     */
    private final List<MessageInfo> tipList = new ArrayList<>();
    /**
     * 错误消息
     */
    private final List<MessageInfo> errorList = new ArrayList<>();
    /**
     * 携带的数据
     */
    private Object data;

    /**
     * Instances are created only through of().
     */
    private ResultBox() {

    }

    public static ResultBox of() {
        return new ResultBox();
    }

    /**
     * Null messages are ignored. The category comes from MessageInfo.newOne(message), and that
     * category decides which typed list, if any, receives the message.
     */
    public void add(String message) {
        if (message != null) {
            add(MessageInfo.newOne(message));
        }
    }

    public void addError(String message) {
        if (message != null) {
            add(message, MessageTypeEnum.ERROR);
        }
    }

    public void addSuccess(String message) {
        if (message != null) {
            add(message, MessageTypeEnum.SUCCESS);
        }
    }

    public void addTip(String message) {
        if (message != null) {
            add(message, MessageTypeEnum.TIP);
        }
    }

    /**
     * The supplier is evaluated only while isSuccess holds, so message building is skipped once a
     * tip or error exists. A null result from it is dropped.
     */
    public void add(Supplier<String> supplier) {
        if (isSuccess()) {
            String message = supplier.get();
            this.add(message);
        }
    }

    public void addError(Supplier<String> supplier) {
        if (isSuccess()) {
            String message = supplier.get();
            this.addError(message);
        }
    }

    private void add(String message, MessageTypeEnum type) {
        add(MessageInfo.newOne(message, type));
    }

    /**
     * Each message goes into at most one typed list by its type and always into messageList. A
     * type other than SUCCESS, TIP or ERROR ends up only in messageList.
     */
    private void add(MessageInfo messageInfo) {
        if (messageInfo != null) {
            MessageTypeEnum type = messageInfo.getType();
            if (MessageTypeEnum.SUCCESS == type) {
                this.successList.add(messageInfo);
            } else if (MessageTypeEnum.TIP == type) {
                this.tipList.add(messageInfo);
            } else if (MessageTypeEnum.ERROR == type) {
                this.errorList.add(messageInfo);
            }
            this.messageList.add(messageInfo);
        }
    }

    /**
     * Messages are re-added one by one, so they are sorted into the typed lists again. The other
     * box's code then overwrites this one's, even when that code is null.
     */
    public void append(ResultBox result) {
        for (MessageInfo messageInfo : result.getMessageList()) {
            this.add(messageInfo);
        }
        setCode(result.getCode());
    }

    public void append(Supplier<ResultBox> supplier) {
        if (isSuccess()) {
            ResultBox resultInfo = supplier.get();
            this.append(resultInfo);
        }
    }

    /**
     * A tip alone is enough to block success: one TIP and no ERROR gives isSuccess false, isTip
     * true and isError false.
     */
    public boolean isSuccess() {
        return this.errorList.isEmpty() && this.tipList.isEmpty();
    }

    public boolean isTip() {
        return this.errorList.isEmpty() && !this.tipList.isEmpty();
    }

    public boolean isError() {
        return !this.errorList.isEmpty();
    }

    public boolean isNotSuccess() {
        return !this.isSuccess();
    }

    /**
     * Gives priority to errors, then tips, then successes, returning the first message of the
     * highest nonempty list, or "" when all three are empty.
     */
    public String getMessageText() {
        if (!this.errorList.isEmpty()) {
            return this.errorList.get(0).getMessage();
        } else if (!this.tipList.isEmpty()) {
            return this.tipList.get(0).getMessage();
        } else if (!this.successList.isEmpty()) {
            return this.successList.get(0).getMessage();
        } else {
            return "";
        }
    }

    /**
     * Returns the internal list itself, so anything added through it bypasses the typed lists.
     */
    public List<MessageInfo> getMessageList() {
        return messageList;
    }

    public List<MessageInfo> getSuccessList() {
        return successList;
    }

    public List<MessageInfo> getTipList() {
        return tipList;
    }

    public List<MessageInfo> getErrorList() {
        return errorList;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * The cast is unchecked: choosing the wrong T fails with ClassCastException where the caller
     * uses the result, not here.
     */
    public <T> T getData() {
        return (T) this.data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
