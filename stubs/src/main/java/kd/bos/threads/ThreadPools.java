// Stand-in for the host platform's thread pools: work runs on one background thread with the caller's request context.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;

public final class ThreadPools {

    private static final ExecutorService POOL = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "stand-in-pool");
        thread.setDaemon(true);
        return thread;
    });

    private static final List<Future<?>> QUEUED = new ArrayList<Future<?>>();

    private ThreadPools() {
    }

    /** Runs the work once, later, on the pool; the caller's request context goes with it. */
    public static synchronized void executeOnce(String name, Runnable work) {
        RequestContext ctx = RequestContext.get();
        QUEUED.add(POOL.submit(() -> {
            RequestContext.set(ctx);
            work.run();
        }));
    }

    /** Stand-in helper for the start and tests: waits until the work queued so far has ended. */
    public static void awaitAll() {
        List<Future<?>> queued;
        synchronized (ThreadPools.class) {
            queued = new ArrayList<Future<?>>(QUEUED);
            QUEUED.clear();
        }
        for (Future<?> one : queued) {
            try {
                one.get();
            } catch (Exception e) {
                // the work's own failure is the work's business; the wait only ends
            }
        }
    }
}
