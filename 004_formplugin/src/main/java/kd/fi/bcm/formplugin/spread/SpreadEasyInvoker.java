package kd.fi.bcm.formplugin.spread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

/**
 * Sends method calls to a spread control of the client. Unbatched calls go out one by one; batched
 * calls are queued and go out together in one action on startToInvoke.
 */
public class SpreadEasyInvoker {

    /** The client action that carries spread control calls. */
    public static final String ACTION = "InvokeControlMethod";

    private final IClientViewProxy view;
    private final String spreadKey;
    /**
     * Off by default, so each call goes out at once until setBatch(true).
     */
    private boolean batch;
    private final List<Map<String, Object>> calls = new ArrayList<>(16);

    public SpreadEasyInvoker(IClientViewProxy view, String spreadKey) {
        this.view = view;
        this.spreadKey = spreadKey;
    }

    public void setBatch(boolean batch) {
        this.batch = batch;
    }

    /**
     * Sets the value of the cell at row r, column c.
     */
    public void updataValue(int r, int c, Object value) {
        Map<String, Object> args = new HashMap<>(4);
        args.put("r", r);
        args.put("c", c);
        args.put("v", value);
        invoke("updataValue", args);
    }

    /**
     * Merges the cells from row r, column c over rowCount rows and colCount columns into one.
     */
    public void setSingleSpan(int r, int c, int rowCount, int colCount) {
        Map<String, Object> args = new HashMap<>(4);
        args.put("r", r);
        args.put("c", c);
        args.put("rc", rowCount);
        args.put("cc", colCount);
        invoke("setSpan", args);
    }

    /**
     * Sends the queued calls (nothing when none are queued).
     */
    public void startToInvoke() {
        if (!calls.isEmpty()) {
            // A copy goes out because the queue is cleared right after.
            send(new ArrayList<>(calls));
            calls.clear();
        }
    }

    private void invoke(String method, Map<String, Object> args) {
        Map<String, Object> call = new HashMap<>(4);
        call.put("method", method);
        call.put("args", args);
        calls.add(call);
        // Example: with batch on, two updataValue calls and a setSingleSpan queue three calls, and
        // startToInvoke sends them in one action. Turning batch off does not send what is queued;
        // the next call sends it together with the new one.
        if (!batch) {
            startToInvoke();
        }
    }

    private void send(List<Map<String, Object>> batchCalls) {
        Map<String, Object> param = new HashMap<>(4);
        param.put("key", spreadKey);
        param.put("calls", batchCalls);
        view.addAction(ACTION, param);
    }
}
