// Stand-in for the host platform's listener of a confirm box: the plug-in told of the answer under the call-back id.
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {

    private final String callBackId;
    private final transient IFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    /** Stand-in helper: the user answers the box; the plug-in gets confirmCallBack. */
    public void answer(MessageBoxResult result) {
        plugin.confirmCallBack(new MessageBoxClosedEvent(this, callBackId, result.name()));
    }
}
