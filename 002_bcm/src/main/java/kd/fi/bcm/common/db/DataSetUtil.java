package kd.fi.bcm.common.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * Reads a data set once into a cache, so its rows can be read again by the cache key until the
 * cache is closed.
 */
public final class DataSetUtil {

    /**
     * Cached rows stay in memory until close is called with their key; nothing else here removes
     * them.
     */
    private static final Map<String, List<Row>> CACHES = new ConcurrentHashMap<>(4);

    private DataSetUtil() {
    }

    /**
     * Reads all rows of the data set, closes it and gives the key of the cached rows.
     */
    public static String cacheDataSet(DataSet ds) {
        List<Row> rows = new ArrayList<>(16);
        // The data set is closed even when reading fails, and then no key is made or cached.
        try (DataSet dataSet = ds) {
            dataSet.forEach(rows::add);
        }
        String key = UUID.randomUUID().toString();
        CACHES.put(key, rows);
        return key;
    }

    public static List<Row> getAllData(String cacheKey) {
        // Null for a key that was never cached or is already closed.
        return CACHES.get(cacheKey);
    }

    public static void close(String cacheKey) {
        CACHES.remove(cacheKey);
    }
}
