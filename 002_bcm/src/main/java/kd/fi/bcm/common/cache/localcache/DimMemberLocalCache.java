/*
 * Binds the dimension member cache to the local memory cache that the common cache factory returns
 * for region bcm_$DimMember, and tags it with the DimMemberCache type.
 */
package kd.fi.bcm.common.cache.localcache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;
import kd.fi.bcm.common.enums.CacheTypeEnum;

/**
 * 维度成员缓存: a local cache of the current account.
 */
public class DimMemberLocalCache extends AbstractLocalCache {

    public DimMemberLocalCache() {
        // Each construction asks the factory again with the current account id and a new default
        // CacheConfigInfo.
        super(CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "bcm_$DimMember", new CacheConfigInfo()));
    }

    @Override
    public CacheTypeEnum getCacheType() {
        return CacheTypeEnum.DimMemberCache;
    }
}
