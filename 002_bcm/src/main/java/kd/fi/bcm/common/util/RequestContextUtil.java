package kd.fi.bcm.common.util;

import java.util.function.Consumer;

import kd.bos.context.RequestContext;

public class RequestContextUtil {

    /**
     * Runs the action under the given request context and puts the caller's context back after.
     */
    public static void runWithCtx(RequestContext ctx, Consumer<RequestContext> action) {
        // The caller's context is taken before it is replaced, so it can be put back.
        RequestContext old = RequestContext.get();
        RequestContext.set(ctx);
        try {
            action.accept(ctx);
        } finally {
            // The context is restored in finally, so a thrown action does not leave the thread
            // running under the other context.
            RequestContext.set(old);
        }
    }
}
