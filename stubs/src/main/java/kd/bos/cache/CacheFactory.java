// Stand-in for the host platform's cache factory: all caches are in-process maps.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, TimedMap> distributed = new HashMap<String, TimedMap>();
    private final Map<String, TimedMap> local = new HashMap<String, TimedMap>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /** The one cache of the region. */
    public synchronized DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        TimedMap cache = distributed.get(region);
        if (cache == null) {
            cache = new TimedMap(0, 0);
            distributed.put(region, cache);
        }
        final TimedMap map = cache;
        return new DistributeSessionlessCache() {
            @Override
            public void put(String key, Object value) {
                map.put(key, value);
            }

            @Override
            public void put(String key, Object value, int timeoutSeconds) {
                map.put(key, value, timeoutSeconds);
            }

            @Override
            public <T> T get(String key) {
                return map.get(key);
            }

            @Override
            public void remove(String key) {
                map.remove(key);
            }
        };
    }

    /** The one local cache of the region and type; the settings apply when it is first created. */
    public synchronized LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        String key = region + "\u0000" + type;
        TimedMap cache = local.get(key);
        if (cache == null) {
            cache = config == null ? new TimedMap(0, 0) : new TimedMap(config.getTimeout(), config.getMaxItemSize());
            local.put(key, cache);
        }
        final TimedMap map = cache;
        return new LocalMemoryCache() {
            @Override
            public Object get(String key) {
                return map.get(key);
            }

            @Override
            public void put(String key, Object value) {
                map.put(key, value);
            }

            @Override
            public boolean contains(String key) {
                return map.contains(key);
            }

            @Override
            public void remove(String... keys) {
                map.remove(keys);
            }

            @Override
            public void clear() {
                map.clear();
            }
        };
    }

    /** Stand-in helper for tests: empties every cache made by this factory (the caches stay valid). */
    public synchronized void clearAll() {
        for (TimedMap cache : distributed.values()) {
            cache.clear();
        }
        for (TimedMap cache : local.values()) {
            cache.clear();
        }
    }
}
