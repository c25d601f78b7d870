package kd.fi.bcm.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;

/**
 * Work that runs after the request, on the host's pool.
 */
public class BatchProcessHelper {

    private static final Log LOG = LogFactory.getLog(BatchProcessHelper.class);

    private BatchProcessHelper() {
    }

    /**
     * Queues the work; its failure is logged, not thrown to the caller.
     */
    public static void handleAsync(Runnable work) {
        ThreadPools.executeOnce("bcm-batch-async", () -> {
            try {
                work.run();
            } catch (RuntimeException e) {
                LOG.error("async work failed", e);
            }
        });
    }
}
