/*
 * Keeps Guava caches of dimension lookups per request, keyed by the current request id, so
 * repeated lookups in one request query the database once per model. getOrLoadCache creates the
 * request's cache map and a named cache on first use, then fills the cache from a supplier.
 * getFieldMap and getAllDimShortNumber supply the loaders. A request's entry stays in the static
 * map until clear() removes it, and clear() reads the request id from RequestContext, so it must
 * run within that same request.
 */
package kd.fi.bcm.business.export.strategy.helper;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

public class UserDefinedDimShortNumAndFieldMapCache {

    /**
     * The outer key is the request id and the inner key is the cache name. The synchronized map
     * guards single calls, and the compound check-then-put steps also lock on it.
     */
    private static Map<String, Map<String, Cache>> REQUEST_CACHES = Collections.synchronizedMap(new HashMap<>(10));

    /**
     * 以RequestId作为key存储Cache中的缓存项,特别适合一次request获取多次缓存数据的场景
     * 在所有需要缓存的数据操作完后，调用此方法来释放相关资源
     */
    public static void clear() {
        RequestContext rq = RequestContext.get();
       // Locking here keeps removal and cleanup from interleaving with creation in getOrLoadCache.
       synchronized (REQUEST_CACHES) {
           Map<String, Cache> cache = REQUEST_CACHES.get(rq.getRequestId());
           if (Objects.nonNull(cache)) {
               REQUEST_CACHES.remove(rq.getRequestId());
               cache.values().forEach(x -> {x.cleanUp();});
               cache.clear();
           }
       }
    }

    /**
     * Uses double-checked creation. The unlocked get keeps the common path lock-free, and the
     * containsKey re-check under the lock stops two threads from both creating the map or the
     * cache. The supplier runs while cacheMap is locked, so a slow query blocks other cache
     * creation for the same request.
     */
    private static <K, V> Cache<K, V> getOrLoadCache(String cacheName, Supplier<Map<K, V>> dataMapSupplier) {
        String requestId = RequestContext.get().getRequestId();
        Map<String, Cache> cacheMap = REQUEST_CACHES.get(requestId);
        if (Objects.isNull(cacheMap)) {
            synchronized (REQUEST_CACHES) {
                if (!REQUEST_CACHES.containsKey(requestId)) {
                    REQUEST_CACHES.put(requestId, new HashMap<>(3));
                }
            }
            cacheMap = REQUEST_CACHES.get(requestId);
        }
        Cache cache = cacheMap.get(cacheName);
        if (Objects.isNull(cache)) {
            synchronized (cacheMap) {
                if (!cacheMap.containsKey(cacheName)) {
                    // Entries expire 30 minutes after last access. The supplier runs only when the
                    // cache is created, so expired entries are not reloaded.
                    Cache<K, V> tempCache = CacheBuilder.newBuilder()
                            .recordStats()
                            .expireAfterAccess(30, TimeUnit.MINUTES)
                            .build();
                    // Guava caches reject null keys and values, so every loaded pair must be
                    // non-null.
                    tempCache.putAll(dataMapSupplier.get());
                    cacheMap.put(cacheName, tempCache);
                }
            }
            cache = cacheMap.get(cacheName);
        }
        return cache;
    }

    private static void retireSpecificCache(String cacheName) {
        String requestId = RequestContext.get().getRequestId();
        Map<String, Cache> cacheMap = REQUEST_CACHES.get(requestId);
        if (Objects.nonNull(cacheMap)) {
            cacheMap.remove(cacheName);
        }
    }

    public static Map<String, String> getFieldMap(final long modelId) {
        // The cache name includes modelId, so each model is loaded once per request.
        return getOrLoadCache("userDefined2FieldCache" + modelId, () -> {
            QFilter modelQf = new QFilter("model", "=", modelId);
            QFilter entityQf = new QFilter("membermodel", "=", "bcm_userdefinedmembertree");
            // Only custom-tree dimensions of this model are loaded, sorted by dseq, and that order
            // fixes their column numbers.
            DynamicObjectCollection userDimensions = QueryServiceHelper.query("bcm_dimension", "id,shortnumber", new QFilter[]{modelQf, entityQf}, "dseq");
            Map<String, String> dimensionFieldMap = new HashMap<>();
            // The n-th custom dimension maps to effectivecombinationc plus n. For example, three
            // dimensions map to c1, c2 and c3.
            int n = 1;
            for (DynamicObject userDimension : userDimensions) {
                StringBuilder value = new StringBuilder("effectivecombinationc");
                dimensionFieldMap.put(userDimension.getString("shortnumber"), value.append(n).toString());
                n++;
            }
            return dimensionFieldMap;
        }).asMap();
    }

    public static Set<String> getAllDimShortNumber(final long modelId) {
        // Same per-request keying as getFieldMap: each model's result is cached separately for the
        // rest of the request.
        return getOrLoadCache("allDims" + modelId, () -> {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model", "=", modelId);
            DynamicObjectCollection dimQuery = QueryServiceHelper.query("bcm_dimension", "shortnumber", qfBuilder.toArray());
            Map<String, DynamicObject> ans = new HashMap<>(16);
            for (DynamicObject dynamicObject : dimQuery) {
                // Keying by short number collapses duplicates, so only the set of distinct codes
                // is kept.
                ans.put(dynamicObject.getString("shortnumber"), dynamicObject);
            }
            return ans;

        }).asMap().keySet();
    }
}
