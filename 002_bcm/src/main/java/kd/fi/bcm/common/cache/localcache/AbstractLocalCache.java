/*
 * Layers a per-thread LRU map of at most 50 entries over a shared LocalMemoryCache, and stamps
 * each key with a load time kept both in that local cache and in an app cache through
 * SyncCacheUtil. A read first tries the thread map, then the local cache. A missing value, or one
 * whose local time is older than its app time, is reloaded through the caller's loader.
 * Invalidations and replaceCache bump the app time, so other holders of the same key see their
 * copy as stale on their next read. The cacheKey set records keys seen here and is changed only
 * under the lock.
 */
package kd.fi.bcm.common.cache.localcache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.ThreadCache;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.ICache;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * @description: 本地缓存实现
 */
@SuppressWarnings("unchecked")
public abstract class AbstractLocalCache implements ICache {

    /**
     * Supplied by the subclass; besides values it also holds the key-to-time map stored under
     * SyncCacheUtil.TIME_KEY.
     */
    private final LocalMemoryCache cache;

    /**
     * Keys put or loaded through this instance; used for prefix invalidation and isExist, and
     * changed only inside lockOperation.
     */
    private Set<String> cacheKey = new HashSet<>(16);
    private ReentrantLock lock = new ReentrantLock();

    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AbstractLocalCache.class);

    protected AbstractLocalCache(LocalMemoryCache cache) {
        this.cache = cache;
    }

    /**
     * 获取value，如无，则执行loader加载数据
     *
     * @param key    key
     * @param loader 加载器
     * @return value
     */
    @Override
    public <T> T getOrLoad(String key, GlobalCacheServiceHelper.ILoader<T> loader) {
        LRU lrucache = getLocalLRUCache();
        // A hit in the thread map is returned without a staleness check, so within one thread
        // scope a value stays fixed once read.
        if (lrucache.containsKey(key)) {
            return (T) lrucache.get(key);
        }
        T value = (T) cache.get(key);
        // Example: local time 1000 and app time 2000 after another holder invalidated the key
        // makes checkNotLatest true, so the loader runs even though a value exists.
        if (value == null || checkNotLatest(key)) {
            value = reload(key, value, loader);
        }
        lockOperation(() -> cacheKey.add(key));
        lrucache.put(key, value);
        return value;
    }

    @SuppressWarnings("unchecked")
    public <T> T reload(String key, T value, GlobalCacheServiceHelper.ILoader<T> loader) {
        log.startWatch();
        // The time is captured before loading, so a change stamped in the app cache while the
        // loader runs leaves the local time older and causes another reload later.
        long currentTimeMillis = System.currentTimeMillis();
        value = loader.load();
        cache.put(key, value);
        SyncCacheUtil.updateLocalCacheTime(cache, key, currentTimeMillis);
        log.infoEnd(String.format("load key:%s data", key));
        return value;
    }

    public boolean checkNotLatest(String key) {
        // With no app stamp the right side is 0 and this is false, so a key that was never
        // invalidated is reloaded only when its value is null.
        return SyncCacheUtil.getTimeFromLocalCache(cache, key) < SyncCacheUtil.getTimeFromAppCache(key);
    }

    protected boolean isExist(String key) {
        return cacheKey.contains(key) && cache.contains(key);
    }

    @Override
    public <T> T getIfPresent(String key) {
        return (T) cache.get(key);
    }

    @Override
    public void replaceCache(String key, Object v) {
        cache.remove(key);
        cache.put(key, v);
        lockOperation(() -> cacheKey.add(key));
        getLocalLRUCache().put(key, v);
        // The app time is bumped before the local time, so the local stamp ends equal or later and
        // this holder does not treat its own write as stale.
        SyncCacheUtil.updateAppCacheTime(key);
        SyncCacheUtil.updateLocalCacheTime(cache, key, System.currentTimeMillis());
    }

    @Override
    public void invalidateStartsWithKey(String key) {
        lockOperation(() -> {
            List<String> removeKeys = new ArrayList<>(16);
            // The exact key is removed along with every recorded key that starts with it; only the
            // matching recorded keys get an app-time bump.
            removeKeys.add(key);
            cacheKey.forEach(k -> {
                if (k.startsWith(key)) {
                    removeKeys.add(k);
                    SyncCacheUtil.updateAppCacheTime(k);
                }
            });
            if (!removeKeys.isEmpty()) {
                cache.remove(removeKeys.toArray(new String[0]));
                cacheKey.removeAll(removeKeys);
            }
        });
    }

    @Override
    public void invalidateByKey(String key) {
        lockOperation(() -> cacheKey.remove(key));
        cache.remove(key);
        SyncCacheUtil.updateAppCacheTime(key);
        getLocalLRUCache().remove(key);
    }

    @Override
    public void invalidateAll() {
        lockOperation(() -> cacheKey.clear());
        cache.clear();
        getLocalLRUCache().clear();
    }

    @Override
    public void put(String key, Object v) {
        cache.put(key, v);
        // Unlike replaceCache, there is no app-time bump here, so other holders keep their copies.
        SyncCacheUtil.updateLocalCacheTime(cache, key, System.currentTimeMillis());
        lockOperation(() -> cacheKey.add(key));
        getLocalLRUCache().put(key, v);
    }

    @Override
    public void invalidateByKeys(String... keys) {
        cache.remove(keys);
        lockOperation(() -> cacheKey.removeAll(Arrays.asList(keys)));
        for (String key : keys) {
            getLocalLRUCache().remove(key);
            SyncCacheUtil.updateAppCacheTime(key);
        }
    }

    private void lockOperation(IOperation opt) {
        try {
            lock.lock();
            opt.operateEvent();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Lets lockOperation run a block of set updates as one locked step.
     */
    private interface IOperation {
        void operateEvent();
    }

    /**
     * Every instance uses the same ThreadCache key "local-cache" with no prefix per cache type, so
     * entries are told apart only by their key.
     */
    private LRU getLocalLRUCache() {
        return ThreadCache.get("local-cache", LRU::new);
    }

    private static class LRU extends LinkedHashMap<String, Object> {

        private static final long serialVersionUID = 1L;

        protected LRU() {
            // accessOrder true makes get move an entry to the end, so the eldest is the least
            // recently used; a put that brings the size to 51 drops it back to 50.
            super(16, 0.75f, true);
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
            return size() > 50;
        }
    }
}
