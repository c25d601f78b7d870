package kd.fi.bcm.business.allinone.service.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.exception.KDBizException;

/**
 * The thread pools consolidation work runs on.
 */
public class ThreadPoolService {

    private static final ExecutorService CONVERT_POOL = newPool("bcm-convert");
    private static final ExecutorService SYNC_POOL = newPool("bcm-sync");

    private ThreadPoolService() {
    }

    private static ExecutorService newPool(String name) {
        return Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Runs the tasks on the convert pool and waits for all of them; the results come back in the
     * order of the tasks. A task that throws fails the whole call.
     */
    public static <T> List<T> runInConvertWaiting4Thread(Callable<T>[] tasks) {
        List<Future<T>> futures = new ArrayList<>(tasks.length);
        for (Callable<T> task : tasks) {
            futures.add(CONVERT_POOL.submit(task));
        }
        List<T> results = new ArrayList<>(tasks.length);
        for (Future<T> future : futures) {
            try {
                results.add(future.get());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new KDBizException(e.getMessage());
            } catch (ExecutionException e) {
                throw new KDBizException(e.getCause().getMessage());
            }
        }
        return results;
    }

    /**
     * Runs the task on the sync pool without waiting for it.
     */
    public static void runInSyncThread(Runnable task) {
        SYNC_POOL.execute(task);
    }
}
