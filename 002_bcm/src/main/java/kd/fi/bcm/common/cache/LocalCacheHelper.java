package kd.fi.bcm.common.cache;

import kd.fi.bcm.common.cache.factory.CacheGenFactory;

/**
 * The local caches that the global clear-all does not name one by one.
 */
public class LocalCacheHelper {

    public static void clear() {
        // Both caches are emptied whole, for every model at once.
        CacheGenFactory.getBizStatusCache().invalidateAll();
        CacheGenFactory.getTemplateAlternateFloatCache().invalidateAll();
    }
}
