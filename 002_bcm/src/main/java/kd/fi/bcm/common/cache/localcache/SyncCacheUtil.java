/*
 * Keeps change and load time stamps for cache keys, and keeps rows recording which dimension
 * members were cached. A stamp lives in two places: in an app cache region under key plus
 * TIME_KEY, as the wall-clock millis of the last change, and in a local cache, as a HashMap from
 * key to the time the local copy was loaded. A local time below the app time marks the local copy
 * as stale. One overload pair works on a given LocalMemoryCache, the other on the dimension-member
 * ICache from CacheGenFactory. The record methods save, query and purge rows of
 * bcm_membercacherecord by model and dimension.
 */
package kd.fi.bcm.common.cache.localcache;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.ICache;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.CollectionUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 同步缓存的辅助工具
 */
public class SyncCacheUtil {
    /**
     * Name of the app cache region that holds the change stamps.
     */
    public static final String APP_BCM_TIME = "_bcmCT.";
    /**
     * Suffix for keys in the app region, and also the one entry in a local cache that holds the
     * whole key-to-time map.
     */
    public static final String TIME_KEY = "#time#";

    private static IAppCache getAppTimeCache() {
        return AppCache.get(APP_BCM_TIME);
    }

    public static long getTimeFromAppCache(String key) {
        String timekey = key + TIME_KEY;
        // An absent or empty entry yields 0; local stamps are wall-clock millis, so comparing them
        // against 0 never reports stale.
        String time = getAppTimeCache().get(timekey, String.class);
        if (StringUtils.isNotEmpty(time)) {
            return Long.parseLong(time);
        }
        return 0L;
    }

    public static void updateAppCacheTime(String key) {
        String timekey = key + TIME_KEY;
        // Any local copy loaded before this instant now compares as older.
        getAppTimeCache().put(timekey, System.currentTimeMillis());
    }

    @SuppressWarnings("unchecked")
    public static long getTimeFromLocalCache(LocalMemoryCache cache, String key) {
        // A missing map and a missing key both give 0, so a key never stamped locally compares as
        // stale once any app stamp exists.
        if (!cache.contains(TIME_KEY)) {
            return 0L;
        }
        HashMap<String, Long> timemap = (HashMap<String, Long>) cache.get(TIME_KEY);
        if (timemap == null) {
            return 0L;
        }
        return timemap.getOrDefault(key, 0L).longValue();
    }

    public static void updateLocalCacheTime(LocalMemoryCache cache, String key, long cacheTime) {
        Object value = cache.get(TIME_KEY);
        if (value == null) {
            // The first stamp creates the map and stores it; later stamps add to the object
            // returned by get without putting it back.
            value = new HashMap<String, Long>();
            cache.put(TIME_KEY, value);
        }
        ((HashMap<String, Long>) value).put(key, cacheTime);
    }

    public static long getTimeFromLocalCache(String key) {
        // Same lookup, but against the dimension-member cache, read through getIfPresent.
        Map<String, Long> timeMap = (Map<String, Long>) CacheGenFactory.getDimMemberCacheCache().getIfPresent(TIME_KEY);
        if (timeMap == null) {
            return 0L;
        }
        return timeMap.getOrDefault(key, 0L);
    }

    public static void updateLocalCacheTime(String key, long cacheTime) {
        ICache cache = CacheGenFactory.getDimMemberCacheCache();
        Map<String, Long> timeMap = (Map<String, Long>) cache.getIfPresent(TIME_KEY);
        if (timeMap == null) {
            timeMap = new HashMap<>(16);
        }
        // Unlike the LocalMemoryCache overload, the map is written back with put after each
        // change.
        timeMap.put(key, cacheTime);
        cache.put(TIME_KEY, timeMap);
    }

    public static boolean isBroadcastCache(String entityName) {
        // Needs the system property fi.bcm.dimcache.open to parse as true and the entity to be the
        // intercompany one; an unset property gives false.
        boolean isOpen = Boolean.parseBoolean(System.getProperty("fi.bcm.dimcache.open", "false"));
        return isOpen && DimEntityNumEnum.INTERCOMPANY.getEntityNum().equals(entityName);
    }

    /**
     * 保存成员到缓存记录表
     *
     * @param modelId 模型ID
     * @param dimId   维度ID
     * @param ids     成员ID集合
     */
    public static void saveMemberCache(Long modelId, Long dimId, Set<Long> ids) {
        // A null or empty id set saves nothing.
        if (CollectionUtil.isEmpty(ids)) {
            return;
        }
        List<DynamicObject> members = new ArrayList<>(ids.size());
        long userId = RequestContext.get().getCurrUserId();
        // One creator and one timestamp serve the whole batch, which is saved in a single call.
        Date now = TimeServiceHelper.now();
        ids.forEach(id -> {
            DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject("bcm_membercacherecord");
            newObj.set("model", modelId);
            newObj.set("dimension", dimId);
            newObj.set("member", id);
            newObj.set("creator", userId);
            newObj.set("createtime", now);
            members.add(newObj);
        });
        SaveServiceHelper.save(members.toArray(new DynamicObject[0]));
    }

    /**
     * 查询成员缓存的记录信息
     *
     * @param modelId  模型id
     * @param dimId    维度id
     * @param cacheKey 缓存的key
     */
    public static DynamicObjectCollection queryMemberCache(Long modelId, Long dimId, String cacheKey) {
        // Uses the dimension-member cache stamp for cacheKey; with no stamp cacheTime is 0, the
        // filter starts 60 seconds before the epoch, and every record for the model and dimension
        // matches.
        long cacheTime = SyncCacheUtil.getTimeFromLocalCache(cacheKey);
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("dimension", "=", dimId));
        // 加载从缓存开始之前的一分钟做为冗余
        Date modifyTime = new Date(cacheTime - 60000);
        filter.and(new QFilter("createtime", ">=", modifyTime));
        return QueryServiceHelper.query("bcm_membercacherecord", "member", filter.toArray());
    }

    /**
     * 移除成员缓存
     *
     * @param modelNum 模型编码
     * @param dimNum   维度编码
     */
    public static void removeMemberCache(String modelNum, String dimNum) {
        QFilter filter = new QFilter("model.number", "=", modelNum);
        filter.and(new QFilter("dimension.number", "=", dimNum));
        // 大于 2 天的记录移除
        filter.and(new QFilter("createtime", "<=", new Date(System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 2))));
        DeleteServiceHelper.delete("bcm_membercacherecord", filter.toArray());
    }
}
