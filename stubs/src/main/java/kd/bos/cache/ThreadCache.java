// Stand-in for the host platform's per-thread (per-request) cache.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class ThreadCache {

    private static final ThreadLocal<Map<Object, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    /** The thread's value for the key, made by the loader the first time. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object key, Supplier<?> loader) {
        Map<Object, Object> values = VALUES.get();
        if (values.containsKey(key)) {
            return (T) values.get(key);
        }
        Object value = loader.get();
        values.put(key, value);
        return (T) value;
    }

    /** The thread's value for the key, or null. */
    public static Object get(Object key) {
        return VALUES.get().get(key);
    }

    public static void put(Object key, Object value) {
        VALUES.get().put(key, value);
    }

    /** Whether a value is held under the key in this thread. */
    public static boolean exists(Object key) {
        return get(key) != null;
    }

    public static void remove(Object key) {
        VALUES.get().remove(key);
    }

    /** Drops everything this thread cached (the host does this when a request ends). */
    public static void clear() {
        VALUES.get().clear();
    }
}
