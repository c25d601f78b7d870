package kd.fi.bcm.util;

/**
 * Work that runs after the request, on the host's pool; the same queue as the computing part's helper.
 */
public class BatchProcessHelper {

    private BatchProcessHelper() {
    }

    /**
     * Queues the work; its failure is logged, not thrown to the caller.
     */
    public static void handleAsync(Runnable work) {
        // Fully qualified because this class has the same simple name as the one it calls.
        kd.fi.bcm.computing.util.BatchProcessHelper.handleAsync(work);
    }
}
