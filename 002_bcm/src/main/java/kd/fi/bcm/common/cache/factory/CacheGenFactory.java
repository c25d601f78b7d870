/*
 * Hands out one cache object per account for each of six cache kinds, keeping each kind in its own
 * static map keyed by CacheKeyUtil.getAcctId(). computeIfAbsent on a ConcurrentHashMap creates the
 * instance on the first call for an account and returns that same instance afterwards, even under
 * concurrent calls. Entries are never removed here, so each account's caches live as long as the
 * class.
 */
package kd.fi.bcm.common.cache.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.cache.CacheKeyUtil;
import kd.fi.bcm.common.cache.ICache;
import kd.fi.bcm.common.cache.TemporaryCache;
import kd.fi.bcm.common.cache.localcache.BizStatusLocalCache;
import kd.fi.bcm.common.cache.localcache.CommonLocalCache;
import kd.fi.bcm.common.cache.localcache.DimMemberLocalCache;
import kd.fi.bcm.common.cache.localcache.TemplateAlternateFloatCache;
import kd.fi.bcm.common.cache.localcache.TemplateLocalCache;

public class CacheGenFactory {
    private static Map<String,ICache> commonCachFoctory=new ConcurrentHashMap<>();
    private static Map<String,ICache> temporaryCacheFoctory=new ConcurrentHashMap<>();
    private static Map<String,ICache> templateModelReadFoctory=new ConcurrentHashMap<>();
    private static Map<String,ICache> dimMemberCacheFoctory=new ConcurrentHashMap<>();
    private static Map<String,ICache> bizStatusCacheFoctory=new ConcurrentHashMap<>();
    private static Map<String,ICache> templateAlternateFloatCache=new ConcurrentHashMap<>();
    /**
     * For example, two calls under the same account get the same CommonLocalCache, while a call
     * under another account creates a separate one.
     */
    public static ICache getCommonCache(){
        return commonCachFoctory.computeIfAbsent(CacheKeyUtil.getAcctId(),k-> new CommonLocalCache());
    }
    public static ICache getTemporaryCache(){
        return temporaryCacheFoctory.computeIfAbsent(CacheKeyUtil.getAcctId(),k-> new TemporaryCache());
    }

    public static ICache getTemplateModelReadCache(){
        return templateModelReadFoctory.computeIfAbsent(CacheKeyUtil.getAcctId(),k-> new TemplateLocalCache());
    }

    /**
     * Each kind has its own map, so this method and getCommonCache never return the same object,
     * even for one account.
     */
    public static ICache getDimMemberCacheCache(){
        return dimMemberCacheFoctory.computeIfAbsent(CacheKeyUtil.getAcctId(),k-> new DimMemberLocalCache());
    }

    public static ICache getBizStatusCache(){
        return bizStatusCacheFoctory.computeIfAbsent(CacheKeyUtil.getAcctId(),k-> new BizStatusLocalCache());
    }

    public static ICache getTemplateAlternateFloatCache(){
        return templateAlternateFloatCache.computeIfAbsent(CacheKeyUtil.getAcctId(),k-> new TemplateAlternateFloatCache());
    }
}
