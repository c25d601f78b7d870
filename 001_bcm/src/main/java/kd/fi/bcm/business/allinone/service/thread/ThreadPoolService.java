package kd.fi.bcm.business.allinone.service.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;

/**
 * The thread pools consolidation work runs on.
 */
public class ThreadPoolService {

    private static final ExecutorService CONVERT_POOL = newPool("bcm-convert");
    private static final ExecutorService SYNC_POOL = newPool("bcm-sync");
    private static final ExecutorService FUTURE_POOL = newPool("bcm-future");
    private static final ExecutorService ADJUST_OPER_POOL = newPool("bcm-adjust-oper");
    private static final ExecutorService ADJUST_CHILD_POOL = newPool("bcm-adjust-child");
    private static final ExecutorService COMMON_POOL = newPool("bcm-common");
    private static final ExecutorService UNIT_POOL = newPool("bcm-csl-unit");
    private static final ExecutorService DETAIL_POOL = newPool("bcm-csl-detail");
    private static final ExecutorService MERGE_STATUS_POOL = newPool("bcm-merge-status");
    private static final ExecutorService TEMPLATE_LINK_POOL = newPool("bcm-template-link");

    private ThreadPoolService() {
    }

    /**
     * A pool whose threads are made as needed and kept a minute when idle. Each task is one request,
     * as the host runs it: the thread cache it filled is emptied when it ends.
     */
    private static ExecutorService newPool(String name) {
        // No core threads, no upper bound and a SynchronousQueue: tasks are never queued; each
        // gets an idle thread or a new one, and idle threads end after 60 seconds.
        return new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), r -> {
            // All threads of a pool carry the pool's name.
            Thread t = new Thread(r, name);
            // Daemon threads do not keep the JVM alive; unfinished tasks end with the process.
            t.setDaemon(true);
            return t;
        }) {
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                // Runs after every task, also one that threw.
                ThreadCache.clear();
            }
        };
    }

    /**
     * Runs the tasks on the convert pool and waits for all of them; the results come back in the
     * order of the tasks. A task that throws fails the whole call with the task's error text (a
     * business error's message, otherwise the error with its stack).
     */
    public static <T> List<T> runInConvertWaiting4Thread(Callable<T>[] tasks) {
        return runWaiting(CONVERT_POOL, tasks);
    }

    private static <T> List<T> runWaiting(ExecutorService pool, Callable<T>[] tasks) {
        // Every task is submitted before any result is awaited, so the tasks run side by side.
        List<Future<T>> futures = new ArrayList<>(tasks.length);
        for (Callable<T> task : tasks) {
            futures.add(pool.submit(task));
        }
        List<T> results = new ArrayList<>(tasks.length);
        for (Future<T> future : futures) {
            try {
                // Waits in task order: a failure of a later task is seen only after the earlier
                // ones finished; the remaining tasks keep running and their results are dropped.
                results.add(future.get());
            } catch (InterruptedException e) {
                // Restores the interrupt flag before raising.
                Thread.currentThread().interrupt();
                throw new KDBizException(e.getMessage());
            } catch (ExecutionException e) {
                // The cause is the exception the task itself threw.
                throw new KDBizException(AdjustmentServiceHelper.toString_Adj(e.getCause()));
            }
        }
        return results;
    }

    /**
     * Runs the tasks on the common pool and waits for all of them; the results come back in the
     * order of the tasks. A task that throws fails the whole call.
     */
    public static <T> List<T> runInWaiting4Thread(Callable<T>[] tasks) {
        return runWaiting(COMMON_POOL, tasks);
    }

    /**
     * Runs the tasks on the template pool (paper generation) and waits for all of them; the results
     * come back in the order of the tasks. A task that throws fails the whole call.
     */
    public static <T> List<T> runInUpdateTemplateLinkInfoThreadForCallable(Callable<T>[] tasks) {
        return runWaiting(TEMPLATE_LINK_POOL, tasks);
    }

    /**
     * Runs the merge-status tasks on their pool and waits for all of them; the results come back
     * in the order of the tasks. A task that throws fails the whole call.
     */
    public static <T> List<T> runInWaiting4MergeStatusTaskThread(Callable<T>[] tasks) {
        return runWaiting(MERGE_STATUS_POOL, tasks);
    }

    /**
     * Runs the task on the sync pool without waiting for it.
     */
    public static void runInSyncThread(Runnable task) {
        // Exceptions of the task go to the thread's uncaught-exception handler, not to the caller.
        SYNC_POOL.execute(task);
    }

    /**
     * Runs the task on the pool of the futures of BCMFuture without waiting for it.
     */
    public static void runCompletableFutureThread(Runnable task) {
        FUTURE_POOL.execute(task);
    }

    /**
     * Runs one adjustment batch operation on its pool without waiting for it.
     */
    public static void runInAdjustOperThread(Runnable task) {
        ADJUST_OPER_POOL.execute(task);
    }

    /**
     * Runs the pieces of one adjustment operation on the child pool and waits for all of them; a
     * piece that throws fails the whole call.
     */
    @SuppressWarnings("unchecked")
    public static void runInWaiting4AdjustChildTaskThread(IRunner[] runners) {
        // Java cannot create a generic array, hence the raw array and the suppressed warning.
        Callable<Object>[] tasks = new Callable[runners.length];
        for (int i = 0; i < runners.length; i++) {
            // Copied to a local so each lambda keeps its own runner.
            IRunner runner = runners[i];
            tasks[i] = () -> {
                runner.doRun();
                // The null results are discarded; only failures matter.
                return null;
            };
        }
        runWaiting(ADJUST_CHILD_POOL, tasks);
    }

    /**
     * Runs the task on the common pool without waiting for it.
     */
    public static void runInThread(Runnable task) {
        COMMON_POOL.execute(task);
    }

    /**
     * Runs the consolidation of one unit of the org graph without waiting for it.
     */
    public static void runInThread4Unit(Runnable task) {
        UNIT_POOL.execute(task);
    }

    /**
     * Runs the consolidation of one child org without waiting for it.
     */
    public static void runInThread4Detail(Runnable task) {
        DETAIL_POOL.execute(task);
    }
}
