// Stand-in for the host platform's cache factory: all caches are in-process maps.
package kd.bos.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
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

            @Override
            public void removeAll() {
                map.clear();
            }

            @Override
            public void put(String key, Map<String, String> fields, int timeoutSeconds) {
                synchronized (map) {
                    Map<String, String> hash = new LinkedHashMap<String, String>(getAll(key));
                    hash.putAll(fields);
                    map.put(key, hash, timeoutSeconds);
                }
            }

            @Override
            public Map<String, String> getAll(String key) {
                Map<String, String> hash = map.get(key);
                return hash == null ? new LinkedHashMap<String, String>() : hash;
            }

            @Override
            public void remove(String key, String[] fields) {
                synchronized (map) {
                    for (String field : fields) {
                        getAll(key).remove(field);
                    }
                }
            }

            @Override
            public List<String> getKeysWithPrefix(String key, String prefix) {
                List<String> keys = new ArrayList<String>();
                for (String field : getAll(key).keySet()) {
                    if (field.startsWith(prefix)) {
                        keys.add(field);
                    }
                }
                return keys;
            }
        };
    }

    private final TempFileCache tempFileCache = new TempFileCache();

    /** The temporary file cache: files in a temp folder. */
    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    /** The one cache of the region; the availability settings have no effect in-process. */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return getDistributeSessionlessCache(region);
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
