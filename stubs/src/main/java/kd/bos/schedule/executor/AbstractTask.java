// Stand-in for the host platform's scheduled task base: the scheduler calls execute(ctx, params).
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;

/**
 * What a task feeds back (progress with its text and custom data, custom data alone) is recorded
 * in order and read with getFeedback().
 */
public abstract class AbstractTask {

    private final List<Map<String, Object>> feedback = new ArrayList<Map<String, Object>>();
    private volatile boolean stopped;

    public abstract void execute(RequestContext ctx, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        Map<String, Object> one = new LinkedHashMap<String, Object>();
        one.put("progress", progress);
        one.put("desc", desc);
        one.put("customData", customData);
        feedback.add(one);
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        Map<String, Object> one = new LinkedHashMap<String, Object>();
        one.put("customData", customData);
        feedback.add(one);
    }

    /** The handler of the job's messages; none in-process. */
    public MessageHandler getMessageHandle() {
        return null;
    }

    /** Whether the task was asked to stop. */
    public boolean isStop() {
        return stopped;
    }

    /** Marks the task stopped. */
    public void stop() {
        stopped = true;
    }

    /** Stand-in helper: everything fed back so far, in order. */
    public List<Map<String, Object>> getFeedback() {
        return feedback;
    }
}
