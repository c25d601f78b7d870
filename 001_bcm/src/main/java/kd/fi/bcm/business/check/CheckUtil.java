package kd.fi.bcm.business.check;

import java.util.Map;

import kd.bos.context.RequestContext;

/**
 * Helpers of reconciliation tasks.
 */
public class CheckUtil {

    private CheckUtil() {
    }

    /**
     * A task runs on a thread of its own: the request context the scheduler hands it becomes the
     * thread's context.
     */
    public static void requestContextWrapper(RequestContext requestContext, Map<String, Object> params) {
        if (requestContext != null) {
            RequestContext.set(requestContext);
        }
    }
}
