/*
 * Concrete AbstractLocalCache over a per-account local memory cache named "bcm_$AlternateFloat";
 * the no-arg constructor gets or creates that cache, and getCacheType reports the float-template
 * type.
 */
package kd.fi.bcm.common.cache.localcache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;
import kd.fi.bcm.common.enums.CacheTypeEnum;

public class TemplateAlternateFloatCache extends AbstractLocalCache {

    private static final CacheConfigInfo cacheConfig;

    static {
        cacheConfig = new CacheConfigInfo();
        // Static config used for every instance: timeout 21600, at most 10000 items.
        cacheConfig.setTimeout(21600);
        cacheConfig.setMaxItemSize(10000);
    }

    public TemplateAlternateFloatCache(LocalMemoryCache cache) {
        super(cache);
    }

    public TemplateAlternateFloatCache() {
        this(CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "bcm_$AlternateFloat", cacheConfig));
    }

    @Override
    public CacheTypeEnum getCacheType() {
        return CacheTypeEnum.TemplateAlternateFloatCache;
    }
}
