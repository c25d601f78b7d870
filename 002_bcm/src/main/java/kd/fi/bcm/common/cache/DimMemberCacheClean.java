/*
 * Defers invalidation of dimension member cache entries until close. Callers record model numbers
 * and dimension keys through setCacheParams on a per-thread instance. Closing any instance, for
 * example at the end of a try-with-resources block, replays everything recorded on that thread.
 * For each model and key pair, the replay updates the app cache time, then either reloads and
 * broadcasts broadcast-type dimensions or invalidates entries by exact key or by prefix. All of
 * this runs under the request context captured when the keys were recorded.
 */
package kd.fi.bcm.common.cache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.util.ThreadLocals;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.cache.localcache.SyncCacheUtil;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.mq.BroadcastMessagePublisher;
import kd.fi.bcm.common.util.RequestContextUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * description: 维度成员缓存清理
 *
 */
public class DimMemberCacheClean implements AutoCloseable {

    private final static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, DimMemberCacheClean.class);
    /**
     * Holds one instance per thread, created by the supplier on first access, so state recorded by
     * separate static calls on the same thread accumulates in a single object.
     */
    private static final ThreadLocal<DimMemberCacheClean> threadLocals = ThreadLocals.create(DimMemberCacheClean::new);
    private RequestContext context;
    private String modelNum;
    /**
     * Only checked for emptiness; the invalidation loop walks modelDimKeys instead.
     */
    private Set<String> dimKeys = new HashSet<>(16);
    private Map<String, Set<String>> modelDimKeys = new HashMap<>(16);
    private boolean isFixKey;


    private static DimMemberCacheClean current() {
        return threadLocals.get();
    }

    /**
     * Records a dimension to invalidate later, at close, rather than now. Each dimKey is kept
     * under its own modelNum; isFixKey is overwritten by each call, so the last call's value
     * applies to every collected dimKey.
     */
    public static void setCacheParams(String modelNum, String dimKey, boolean isFixKey) {
        DimMemberCacheClean memberCache = current();
        memberCache.modelNum = modelNum;
        memberCache.dimKeys.add(dimKey);
        // Grouping by model keeps pairs apart: a key recorded under models M1 and M2 is later
        // invalidated as both "M1|key" and "M2|key".
        memberCache.modelDimKeys.computeIfAbsent(modelNum, k -> new HashSet<>(16)).add(dimKey);
        memberCache.isFixKey = isFixKey;
        // Only the latest call's context is kept, and every recorded invalidation runs under it.
        memberCache.context = RequestContext.get();
        threadLocals.set(memberCache);
    }

    /**
     * Runs the invalidations recorded on this thread, whichever instance is closed.
     */
    public void close() throws Exception {
        current().reloadMemberCache();
    }

    private void reloadMemberCache() {
        // When nothing was recorded on this thread, the method only logs an error and does no
        // invalidation.
        if (context == null || StringUtils.isEmpty(modelNum) || dimKeys.isEmpty()) {
            log.error("reloadDimensionCache fail,params is null.");
            return;
        }
        // The lambda's modelNum is each recorded model, not the modelNum field.
        modelDimKeys.forEach((modelNum, keys) -> keys.forEach(dimKey -> {
            try {
                // 清理缓存
                RequestContextUtil.runWithCtx(context, c -> {
                    String cacheKey = GlobalCacheServiceHelper.packAboutDimCacheKey(modelNum, dimKey);
                    SyncCacheUtil.updateAppCacheTime(cacheKey);
                    // 判断是否是广播缓存维度
                    if (SyncCacheUtil.isBroadcastCache(dimKey)) {
                        // 重新加载本地缓存并广播
                        log.error(String.format("reloadDimensionCache start,model number:%s,cache key:%s", modelNum, cacheKey));
                        // The recorded key is an entity number, so it is mapped back to a
                        // dimension number before reloading and publishing.
                        GlobalCacheServiceHelper.reloadLocalCache(modelNum, DimEntityNumEnum.getNumberByEntieyNum(dimKey));
                        BroadcastMessagePublisher.publishReloadDimCache(modelNum, DimEntityNumEnum.getNumberByEntieyNum(dimKey), false);
                    } else {
                        // Exact mode removes only "M1|key"; prefix mode removes every entry whose
                        // key starts with "M1|key".
                        if (isFixKey) {
                            CacheGenFactory.getDimMemberCacheCache().invalidateByKey(cacheKey);
                        } else {
                            CacheGenFactory.getDimMemberCacheCache().invalidateStartsWithKey(cacheKey);
                        }
                    }
                });
            } catch (Exception ex) {
                // Each pair has its own try block, so one failing key is logged and the rest are
                // still processed.
                log.error(String.format("reloadDimensionCache fail,model number:%s,caused by:%s", modelNum, ThrowableHelper.toString(ex)));
            }
        }));
        // Clears the recorded state so the thread's next batch starts empty.
        threadLocals.remove();
    }
}
