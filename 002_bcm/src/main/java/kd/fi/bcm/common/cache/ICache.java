package kd.fi.bcm.common.cache;

import kd.fi.bcm.common.enums.CacheTypeEnum;

/**
 * A named cache of the application: values are loaded on a miss and can be replaced or dropped by
 * key, by key prefix or all at once.
 */
public interface ICache {

    <T> T getOrLoad(String key, GlobalCacheServiceHelper.ILoader<T> loader);

    <T> T getIfPresent(String key);

    void replaceCache(String key, Object v);

    /**
     * The argument is a prefix: every entry whose key begins with it is dropped.
     */
    void invalidateStartsWithKey(String key);

    void invalidateByKey(String key);

    void invalidateByKeys(String... keys);

    void invalidateAll();

    void put(String key, Object v);

    CacheTypeEnum getCacheType();
}
