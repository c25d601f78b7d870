/*
 * Binds the business status cache to the local memory cache that the common cache factory returns
 * for region bcm_$BizStatus, and tags it with the BizStatusCache type.
 */
package kd.fi.bcm.common.cache.localcache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;
import kd.fi.bcm.common.enums.CacheTypeEnum;

/**
 * 业务状态缓存: a local cache of the current account.
 */
public class BizStatusLocalCache extends AbstractLocalCache {

    public BizStatusLocalCache() {
        // Each construction asks the factory again with the current account id and a new default
        // CacheConfigInfo.
        super(CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "bcm_$BizStatus", new CacheConfigInfo()));
    }

    @Override
    public CacheTypeEnum getCacheType() {
        return CacheTypeEnum.BizStatusCache;
    }
}
