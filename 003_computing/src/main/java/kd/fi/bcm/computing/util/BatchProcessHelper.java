package kd.fi.bcm.computing.util;

import java.util.List;
import java.util.function.Consumer;

/**
 * Works through large lists in batches.
 */
public class BatchProcessHelper {

    /**
     * Hands the list to the consumer in consecutive batches of at most batchSize items.
     */
    public static <T> void batchConsume(List<T> items, int batchSize, Consumer<List<T>> consumer) {
        for (int from = 0; from < items.size(); from += batchSize) {
            consumer.accept(items.subList(from, Math.min(from + batchSize, items.size())));
        }
    }
}
