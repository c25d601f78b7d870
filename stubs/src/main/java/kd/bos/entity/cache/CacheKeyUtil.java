// Stand-in for the host platform's entity cache key helper (account scope of caches).
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public final class CacheKeyUtil {

    private CacheKeyUtil() {
    }

    /** The current request's account id. */
    public static String getAcctId() {
        return RequestContext.getOrCreate().getAccountId();
    }
}
