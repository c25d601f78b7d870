/*
 * Binds the template model cache to the local memory cache that the common cache factory returns
 * for region bcm_$TemplateModel, and tags it with the TemplateModelReadCache type.
 */
package kd.fi.bcm.common.cache.localcache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;
import kd.fi.bcm.common.enums.CacheTypeEnum;

/**
 * 模板模型缓存: a local cache of the current account.
 */
public class TemplateLocalCache extends AbstractLocalCache {

    public TemplateLocalCache() {
        // Each construction asks the factory again with the current account id and a new default
        // CacheConfigInfo.
        super(CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "bcm_$TemplateModel", new CacheConfigInfo()));
    }

    @Override
    public CacheTypeEnum getCacheType() {
        return CacheTypeEnum.TemplateModelReadCache;
    }
}
