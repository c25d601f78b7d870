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
