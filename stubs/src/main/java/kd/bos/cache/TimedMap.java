// Stand-in for the host platform's cache storage: an in-process map with entry timeouts and a size limit.
package kd.bos.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Backs both cache kinds. Thread-safe; an expired entry reads as absent; past the size limit the oldest entry goes. */
class TimedMap {

    private static final class Entry {
        final Object value;
        final long expiresAt;

        Entry(Object value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }

    private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
    private final int defaultTimeoutSeconds;
    private final int maxItems;

    TimedMap(int defaultTimeoutSeconds, int maxItems) {
        this.defaultTimeoutSeconds = defaultTimeoutSeconds;
        this.maxItems = maxItems;
    }

    public synchronized void put(String key, Object value) {
        put(key, value, defaultTimeoutSeconds);
    }

    public synchronized void put(String key, Object value, int timeoutSeconds) {
        long expiresAt = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
        entries.remove(key);
        entries.put(key, new Entry(value, expiresAt));
        if (maxItems > 0) {
            Iterator<String> oldest = entries.keySet().iterator();
            while (entries.size() > maxItems && oldest.hasNext()) {
                oldest.next();
                oldest.remove();
            }
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T get(String key) {
        Entry e = live(key);
        return e == null ? null : (T) e.value;
    }

    public synchronized boolean contains(String key) {
        return live(key) != null;
    }

    public synchronized void remove(String... keys) {
        if (keys != null) {
            for (String key : keys) {
                entries.remove(key);
            }
        }
    }

    public synchronized void clear() {
        entries.clear();
    }

    private Entry live(String key) {
        Entry e = entries.get(key);
        if (e != null && e.expiresAt < System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return e;
    }
}
