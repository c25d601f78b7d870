/*
 * Binds the execution-level temporary cache to the local memory cache that the common cache
 * factory returns for region bcm_$Temporary, and tags it with the TemporaryCache type.
 */
package kd.fi.bcm.common.cache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;
import kd.fi.bcm.common.cache.localcache.AbstractLocalCache;
import kd.fi.bcm.common.enums.CacheTypeEnum;

/**
 * 临时缓存，执行级: a local cache of the current account.
 */
public class TemporaryCache extends AbstractLocalCache {

    public TemporaryCache() {
        // The current account id, the region name and a new default CacheConfigInfo go to the
        // factory, and the cache it returns goes to the base class.
        super(CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "bcm_$Temporary", new CacheConfigInfo()));
    }

    @Override
    public CacheTypeEnum getCacheType() {
        return CacheTypeEnum.TemporaryCache;
    }
}
