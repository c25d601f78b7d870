package kd.fi.bcm.computing.util;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;

/**
 * Works through large lists in batches.
 */
public class BatchProcessHelper {

    private static final Log LOG = LogFactory.getLog(BatchProcessHelper.class);

    /**
     * Hands the list to the consumer in consecutive batches of at most batchSize items.
     */
    public static <T> void batchConsume(List<T> items, int batchSize, Consumer<List<T>> consumer) {
        // batchSize must be positive, because zero never advances the loop. An empty list never
        // calls the consumer. With 5 items and batchSize 2 the batches are [0,2), [2,4) and [4,5).
        // Each batch is a subList view, so items must not change size while a batch is in use.
        for (int from = 0; from < items.size(); from += batchSize) {
            consumer.accept(items.subList(from, Math.min(from + batchSize, items.size())));
        }
    }

    /**
     * Queues the work on the host's pool; its failure is logged, not thrown to the caller.
     */
    public static void handleAsync(Runnable work) {
        // Only RuntimeException is caught and logged. An Error still escapes the task.
        ThreadPools.executeOnce("bcm-batch-async", () -> {
            try {
                work.run();
            } catch (RuntimeException e) {
                LOG.error("async work failed", e);
            }
        });
    }
}
