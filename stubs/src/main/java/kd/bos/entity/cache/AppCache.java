// Stand-in for the host platform's application cache (one in-process map per application id).
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.ObjectConverter;

public final class AppCache {

    private static final Map<String, IAppCache> CACHES = new HashMap<String, IAppCache>();

    private AppCache() {
    }

    public static synchronized IAppCache get(String appId) {
        IAppCache cache = CACHES.get(appId);
        if (cache == null) {
            cache = new MapAppCache();
            CACHES.put(appId, cache);
        }
        return cache;
    }

    private static final class MapAppCache implements IAppCache {

        private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

        @Override
        public void put(String key, Object value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        @Override
        public <T> T get(String key, Class<T> type) {
            return ObjectConverter.convert(values.get(key), type, false);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }
}
