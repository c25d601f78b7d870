// Stand-in for the host platform's event raised when a form opened with a close callback closes.
package kd.bos.form.events;

import java.util.EventObject;

public class ClosedCallBackEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    /** What the closed form returned (for a list picker, the selected rows). */
    public Object getReturnData() {
        return returnData;
    }
}
