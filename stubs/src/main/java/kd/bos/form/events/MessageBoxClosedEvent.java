// Stand-in for the host platform's event raised when a confirm box is answered.
package kd.bos.form.events;

import java.util.EventObject;

public class MessageBoxClosedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String callBackId;
    private final String resultValue;

    public MessageBoxClosedEvent(Object source, String callBackId, String resultValue) {
        super(source);
        this.callBackId = callBackId;
        this.resultValue = resultValue;
    }

    private Object customVaule;

    /** Answered by clicking one of the box's links: the link's value is the custom value. */
    public MessageBoxClosedEvent(Object source, String callBackId, String resultValue, Object customVaule) {
        this(source, callBackId, resultValue);
        this.customVaule = customVaule;
    }

    /** The value of the link clicked in the box, or null when a button answered it. */
    public Object getCustomVaule() {
        return customVaule;
    }

    public String getCallBackId() {
        return callBackId;
    }

    /** The answer as the box's button. */
    public kd.bos.form.MessageBoxResult getResult() {
        return kd.bos.form.MessageBoxResult.valueOf(resultValue);
    }

    /** The answer: "Yes", "No", "Cancel" or "OK". */
    public String getResultValue() {
        return resultValue;
    }
}
