/*
 * Maps each page id to the distributed reentrant lock that page holds while opening a report.
 * lockOpenReport takes the lock and records it, and unLockOpenReport removes it and releases it,
 * so calls are paired per page.
 */
package kd.fi.bcm.business.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dlock.DLock;

/**
 * 分布式锁工具：打开报表的页面在建报表页签期间持有以页面 id 为键的锁。
 */
public class BcmDLockUtil {

    private static final String OPEN_REPORT = "bcm_openreport_";

    /** 页面 id -> 它持有的打开报表锁。 */
    private static final Map<String, DLock> OPEN_REPORT_LOCKS = new ConcurrentHashMap<>();

    private BcmDLockUtil() {
    }

    /** 页面取得打开报表锁；已持有时不再取。 */
    public static void lockOpenReport(String pageId) {
        // A page id already in the map keeps its lock and returns without locking twice.
        if (OPEN_REPORT_LOCKS.containsKey(pageId)) {
            return;
        }
        DLock lock = DLock.createReentrant(OPEN_REPORT + pageId, "open report");
        lock.lock();
        OPEN_REPORT_LOCKS.put(pageId, lock);
    }

    /** 释放页面的打开报表锁；未持有时什么也不做。 */
    public static void unLockOpenReport(String pageId) {
        DLock lock = OPEN_REPORT_LOCKS.remove(pageId);
        if (lock != null) {
            lock.unlock();
        }
    }
}
