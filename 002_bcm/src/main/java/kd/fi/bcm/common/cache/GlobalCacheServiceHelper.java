/*
 * Static facade over the cache instances supplied by CacheGenFactory, dispatching reads, loads,
 * replacements and invalidations to them. Keys are built by joining a prefix and a key with "|".
 * Temporary-cache node keys are scoped by an id kept in ThreadCache and are lower-cased, while
 * dimension keys are scoped by model number. Dimension invalidation is deferred through
 * DimMemberCacheClean until it is closed, but entity change-record entries are removed at once.
 * invalidateAnyCache, replaceCache and getCache choose the cache from a CacheTypeEnum, and each
 * falls back differently for other or null types.
 */
package kd.fi.bcm.common.cache;

import java.util.Locale;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.cache.strategy.MemberQueryStrategy;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * description: 全局缓存服务Helper
 */
public class GlobalCacheServiceHelper {

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(GlobalCacheServiceHelper.class);

    /**
     * 当前全局缓存存储节点
     */
    public static String getOrCreateCacheKey() {
        // A new id is generated only when ThreadCache holds none under "cache_node_prefix"; later
        // calls reuse it, so node keys built in the same scope share one prefix.
        return ThreadCache.get("cache_node_prefix", () -> DBServiceHelper.genStringId());
    }

    private static String packKey(String prefix, String key) {
        // For example, packKey("123", "abc") yields "123|abc".
        return prefix + "|" + key;
    }

    public static <T> T getOrLoadFromCommonCache(String key, ILoader<T> loader) {
        return CacheGenFactory.getCommonCache().getOrLoad(key, loader);
    }

    public static <T> T getOrLoadNode(String key, ILoader<T> loader) {
        // The key is lower-cased with Locale.ENGLISH so that case does not matter and locale rules
        // cannot change it. With node id "123", the key "ABC" becomes "123|abc", the same form
        // getIfPresent looks up.
        return CacheGenFactory.getTemporaryCache().getOrLoad(packKey(getOrCreateCacheKey(), key.toLowerCase(Locale.ENGLISH)), loader);
    }

    public static <T> T getOrLoadNodeFixKey(String key, ILoader<T> loader) {
        // No node prefix is added, so the entry is keyed only by the lower-cased key.
        return CacheGenFactory.getTemporaryCache().getOrLoad(key.toLowerCase(Locale.ENGLISH), loader);
    }

    public static <T> T getIfPresent(String key) {
        return CacheGenFactory.getTemporaryCache().getIfPresent(packKey(getOrCreateCacheKey(), (key.toLowerCase(Locale.ENGLISH))));
    }


    public static void invalidateAllCurrentCache(String processId) {
        // Removes every temporary entry whose key starts with processId; passing a node id removes
        // all of that node's getOrLoadNode entries.
        CacheGenFactory.getTemporaryCache().invalidateStartsWithKey(processId);
    }

    public static void invalidateCacheByKey(String key) {
        // The key is used exactly as given, with no prefix and no lower-casing, so a node entry
        // needs its full packed lower-case key.
        CacheGenFactory.getTemporaryCache().invalidateByKey(key);
    }

    /**
     * 外部用户只可读不可写
     *
     * @param key
     * @param loader
     * @param <T>
     * @return
     */
    public static <T> T getImmutableTemplateModelOn(String key, ILoader<T> loader) {
        return CacheGenFactory.getTemplateModelReadCache().getOrLoad(key, loader);
    }

    public static void invalidateTemplateModel(String key) {
        CacheGenFactory.getTemplateModelReadCache().invalidateByKey(key);
    }

    /**
     * description: 获取维度缓存数据
     *
     * @param modelNum
     * @param key
     * @param loader
     */
    public static <T> T getOrLoadAboutDim(String modelNum, String key, ILoader<T> loader) {
        String cacheKey = packAboutDimCacheKey(modelNum, key);
        // Uses the same "modelNum|key" form that DimMemberCacheClean invalidates, so its deferred
        // cleanup reaches these entries.
        return CacheGenFactory.getDimMemberCacheCache().getOrLoad(cacheKey, loader);
    }

    public static void invalidateAboutDim(String modelNum, String key) {
        // Removal is recorded, not done: it happens when DimMemberCacheClean is closed on this
        // thread, and true selects exact-key removal.
        DimMemberCacheClean.setCacheParams(modelNum, key, true);
        // Unlike the dimension entry itself, the entity change records are removed immediately.
        clearEntityBizAndNameRecord(modelNum, key);
    }

    public static void invalidateAllAboutDim(String modelNum, String key) {
        // false selects prefix removal at close, so every "modelNum|key..." entry goes.
        DimMemberCacheClean.setCacheParams(modelNum, key, false);
        clearEntityBizAndNameRecord(modelNum, key);

    }

    /**
     * @description 按前缀清除维度成员缓存
     * @param key
     */
    public static void invalidateAllAboutDimByFixedKey(String key) {
        // No model number is prepended; the given key is the prefix.
        CacheGenFactory.getDimMemberCacheCache().invalidateStartsWithKey(key);
    }

    public static String packAboutDimCacheKey(String modelNum, String key) {
        return modelNum + "|" + key;
    }

    /**
     * description: 清除实体维度成员业务标志和名称标志
     *
     * @param modelNum
     * @param key
     */
    private static void clearEntityBizAndNameRecord(String modelNum, String key) {
        // Only the entity dimension keys trigger this. For model M1 it removes
        // "M1|bcm_entitymembertree_biz_change_record" and
        // "M1|bcm_entitymembertree_name_change_record".
        if (DimEntityNumEnum.ENTITY.getNumber().equals(key) || "bcm_entitymembertree".equals(key)) {
            CacheGenFactory.getDimMemberCacheCache().invalidateByKey(packAboutDimCacheKey(modelNum, "bcm_entitymembertree_biz_change_record"));
            CacheGenFactory.getDimMemberCacheCache().invalidateByKey(packAboutDimCacheKey(modelNum, "bcm_entitymembertree_name_change_record"));
        }
    }

    public static void invalidateAnyCache(CacheTypeEnum cacheType) {
        if (CacheTypeEnum.DimMemberCache == cacheType) {
            CacheGenFactory.getDimMemberCacheCache().invalidateAll();
            log.info(String.format("GlobalCacheServiceHelper clear all cache trace id:%s", RequestContext.get().getTraceId()));
        } else if (CacheTypeEnum.TemplateModelReadCache == cacheType) {
            CacheGenFactory.getTemplateModelReadCache().invalidateAll();
        } else if (CacheTypeEnum.CommonCache == cacheType) {
            CacheGenFactory.getCommonCache().invalidateAll();
        } else {
            // Any other type, including null and TemporaryCache, clears all four caches and
            // LocalCacheHelper.
            log.info(String.format("GlobalCacheServiceHelper clear all cache other trace id:%s", RequestContext.get().getTraceId()));
            CacheGenFactory.getDimMemberCacheCache().invalidateAll();
            CacheGenFactory.getTemplateModelReadCache().invalidateAll();
            CacheGenFactory.getCommonCache().invalidateAll();
            CacheGenFactory.getTemporaryCache().invalidateAll();
            LocalCacheHelper.clear();
        }
    }

    public static void replaceCache(CacheTypeEnum cacheType, String cacheKey, Object value) {
        if (CacheTypeEnum.DimMemberCache == cacheType) {
            CacheGenFactory.getDimMemberCacheCache().replaceCache(cacheKey, value);
        } else if (CacheTypeEnum.TemplateModelReadCache == cacheType) {
            CacheGenFactory.getTemplateModelReadCache().replaceCache(cacheKey, value);
        } else if (CacheTypeEnum.CommonCache == cacheType) {
            CacheGenFactory.getCommonCache().replaceCache(cacheKey, value);
        } else {
            // Any other type, including null, writes to the temporary cache.
            CacheGenFactory.getTemporaryCache().replaceCache(cacheKey, value);
        }
    }

    public static ICache getCache(CacheTypeEnum cacheType) {
        if (CacheTypeEnum.DimMemberCache == cacheType) {
            return CacheGenFactory.getDimMemberCacheCache();
        } else if (CacheTypeEnum.TemplateModelReadCache == cacheType) {
            return CacheGenFactory.getTemplateModelReadCache();
        } else if (CacheTypeEnum.CommonCache == cacheType) {
            return CacheGenFactory.getCommonCache();
        } else if (CacheTypeEnum.TemporaryCache == cacheType) {
            return CacheGenFactory.getTemporaryCache();
        } else if (CacheTypeEnum.BizStatusCache == cacheType) {
            return CacheGenFactory.getBizStatusCache();
        } else if (CacheTypeEnum.TemplateAlternateFloatCache == cacheType) {
            return CacheGenFactory.getTemplateAlternateFloatCache();
        }
        // Reached for every type without a branch above; null is reported as "not support cache
        // type null".
        throw new RuntimeException(String.format("not support cache type %s", cacheType == null ? "null" : cacheType.toString()));
    }

    /**
     * @return kd.fi.bcm.common.cache.ICache
     * @description 通用缓存
     */
    public static ICache getCommonCache() {
        return getCache(CacheTypeEnum.CommonCache);
    }

    /**
     * @return kd.fi.bcm.common.cache.ICache
     * @description 维度成员缓存
     */
    public static ICache getDimMemberCache() {
        return getCache(CacheTypeEnum.DimMemberCache);
    }

    /**
     * @return kd.fi.bcm.common.cache.ICache
     * @description 业务状态缓存
     */
    public static ICache getBizStatusCache() {
        return getCache(CacheTypeEnum.BizStatusCache);
    }

    public static <T> T getOrLoadChkCheckCache(String key, ILoader<T> loader) {
        // The key gets a fixed prefix and no node id, so "ABC" becomes "chkcheckcache_abc".
        return CacheGenFactory.getTemporaryCache().getOrLoad("chkcheckcache_" + key.toLowerCase(Locale.ENGLISH), loader);
    }

    /**
     * @param modelNum
     * @param dimNum
     * @description 加载维度全部成员并存入维度成员缓存
     */
    public static void reloadLocalCache(String modelNum, String dimNum) {
        log.startWatch();
        // Converts the dimension number to its entity number so the key matches the
        // "modelNum|entityNumber" entries that DimMemberCacheClean invalidates.
        String entityName = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
        // The loader fetches all of the dimension's nodes through the strategy chosen by entity
        // and dimension numbers.
        getOrLoadAboutDim(modelNum, entityName, () -> MemberQueryStrategy.getStrategy(entityName, dimNum).getAllNodes(modelNum));
        log.errorEnd(String.format("reloadLocalCache end. modelNum::%s, dimNum:: %s", modelNum, dimNum));
    }

    /**
     * Single-method callback passed to the getOrLoad methods, usually as a lambda, that supplies
     * the value to cache.
     */
    public interface ILoader<T> {
        /**
         * 加载要缓存的数据
         */
        T load();
    }
}
