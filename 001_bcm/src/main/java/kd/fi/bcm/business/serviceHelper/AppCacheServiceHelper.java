package kd.fi.bcm.business.serviceHelper;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * Application-wide cache of the consolidation application, shared by all requests.
 */
public class AppCacheServiceHelper {

    /**
     * Every key put through this helper lives in this one region, so keys of different callers
     * share one namespace and clear drops them all.
     */
    private static final String REGION = "bcm_appcache";

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }

    public static Object get(String key) {
        return cache().get(key);
    }

    public static void put(String key, Object value) {
        cache().put(key, value);
    }

    /**
     * Puts the value for the given number of seconds, after which it is gone.
     */
    public static void put(String key, Object value, int timeoutSeconds) {
        cache().put(key, value, timeoutSeconds);
    }

    public static void remove(String key) {
        cache().remove(key);
    }

    /** Empties the whole application cache. */
    public static void clear() {
        cache().removeAll();
    }
}
