/*
 * Keeps report tab state in the page cache as strings: the tab manager and each spreadsheet model
 * are serialized to byte strings, and the spreadsheet JSON is stored as it is. Each per-key entry
 * sits under a fixed prefix plus the caller's key, so the same key names both a model entry and a
 * JSON entry.
 */
package kd.fi.bcm.formplugin.innertrade.report.multi;

import java.util.Iterator;

import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * description: 用于内部交易报表动态数之间的缓存
 *
 */
public class IntrReportCacheService {
    /**
     * Page cache supplied by the caller; every entry goes through put/get as a string.
     */
    private IPageCache cache;

    private static final String KEY_TAB_MANAGER = "INTR_KEY_TAB_MANAGER";
    /**
     * The prefixes are joined to the caller's key, so key "K" stores its JSON and its model under
     * two separate entries.
     */
    private static final String KEY_SPREAD_JSON = "INTR_KEY_SPREAD_JSON_";
    private static final String KEY_SPREAD_MODEL = "INTR_KEY_SPREAD_MODEL_";

    public IntrReportCacheService(IPageCache cache) {
        this.cache = cache;
    }

    /**
     * 缓存页签管理器
     */
    public void cacheReportTabInfoManager(IntrReportTabManager m) {
        cache.put(KEY_TAB_MANAGER, ObjectSerialUtil.toByteSerialized(m));
    }

    /**
     * 获取已缓存的页签管理器
     */
    public IntrReportTabManager getReportTabInfoManager() {
        String serial = cache.get(KEY_TAB_MANAGER);
        // An absent or empty entry yields null instead of a deserialization attempt.
        if (StringUtils.isNotEmpty(serial)) {
            return (IntrReportTabManager) ObjectSerialUtil.deSerializedBytes(serial);
        }
        return null;
    }

    /**
     * 释放掉所有缓存
     */
    public void releaseTabManager(IntrReportTabManager m) {
        // Walks the manager that is passed in, not the cached copy, and clears each tab's entries
        // by its tab key before it drops the manager entry.
        Iterator<IntrReportTabInfo> it = m.iterator();
        while (it.hasNext()) {
            release(it.next().getTabKey());
        }
        cache.remove(KEY_TAB_MANAGER);
    }

    /**
     * 单个释放缓存
     */
    public void release(String... cacheKeys) {
        // Each key clears three entries: the bare key, its model entry and its JSON entry.
        for (String k : cacheKeys) {
            cache.remove(k);
            cache.remove(KEY_SPREAD_MODEL + k);
            cache.remove(KEY_SPREAD_JSON + k);
        }
    }

    /**
     * Both entries share the same key suffix, so release and removeSpreadModel clear them
     * together.
     */
    public void cacheSpreadModel(String key, SpreadManager sm, String spreadJson) {
        cache.put(KEY_SPREAD_MODEL + key, ObjectSerialUtil.toByteSerialized(sm));
        cache.put(KEY_SPREAD_JSON + key, spreadJson);

    }

    public void removeSpreadModel(String key) {
        cache.remove(KEY_SPREAD_MODEL + key);
        cache.remove(KEY_SPREAD_JSON + key);
    }

    public SpreadManager getSpreadManager(String key) {
        String serial = cache.get(KEY_SPREAD_MODEL + key);
        if (StringUtils.isNotEmpty(serial)) {

            return (SpreadManager) ObjectSerialUtil.deSerializedBytes(serial);
        }
        return null;
    }

    /**
     * Returns the stored value as it is, with no emptiness check, unlike getSpreadManager.
     */
    public String getSpreadJson(String key) {
        return cache.get(KEY_SPREAD_JSON + key);
    }

}
