/*
 * Reads the pagePool page-cache entry, a JSON map of page id to form id, into a new mutable map.
 */
package kd.fi.bcm.formplugin.pageinteraction;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;

/**
 * 主页面：在页面缓存 pagePool 中记下它打开的子页面（页面 id -> 表单标识）。
 */
public interface MainPage {

    /** 页面池：页面缓存 pagePool 中的页面 id -> 表单标识，没有时为空。 */
    @SuppressWarnings("unchecked")
    default Map<String, String> getPagePool(IPageCache pageCache) {
        String pool = pageCache.get("pagePool");
        Map<String, String> pagePool = new HashMap<>(16);
        // A missing or empty entry yields an empty map. Changes to the returned map do not reach
        // the cache.
        if (pool != null && !pool.isEmpty()) {
            pagePool.putAll(SerializationUtils.fromJsonString(pool, Map.class));
        }
        return pagePool;
    }
}
