// Stand-in for the sibling library's global cache: one in-process cache shared by its services.
package kd.epm.epbs.common.cache.helper;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public final class GlobalCacheServiceHelper {

    private static final String REGION = "epbs_common";

    private GlobalCacheServiceHelper() {
    }

    public static CommonCache getCommonCache() {
        return new CommonCache(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION));
    }

    /** The library's common cache. */
    public static final class CommonCache {

        private final DistributeSessionlessCache cache;

        CommonCache(DistributeSessionlessCache cache) {
            this.cache = cache;
        }

        /** Drops every cached value. */
        public void invalidateAll() {
            cache.removeAll();
        }
    }
}
