/*
 * Reads and clears this page's cache entries. isModified reads the flag that selectCurAgain
 * removes, so after a reselect the report reads as unmodified until the flag is stored again.
 */
package kd.fi.bcm.formplugin.report.csl;

import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 合并报表处理页（bcm_cslreportprocess）的插件：多报表页签重新选中页签时刷新报表，关闭前问报表是否已修改。
 */
public class CslReportProcessPlugin extends AbstractBaseFormPlugin {

    private static final String KEY_MODIFIED = "ismodified";

    /** 重新执行当前选择：报表重新加载，改动不再算作未保存。 */
    public void selectCurAgain() {
        getPageCache().remove(KEY_MODIFIED);
    }

    /** 重新选中批注页签：批注随报表重新加载。 */
    public void selectCurAnnotateTabAgain() {
        getPageCache().remove("annotatetab");
    }

    /** 刷新后释放本次交接的数据（ThreadCache 中的 numtomems）。 */
    public void destory() {
        kd.bos.cache.ThreadCache.remove("numtomems");
    }

    /** 报表有未保存的改动。 */
    public boolean isModified() {
        // Only the exact string "true" counts. A missing entry or any other text gives false.
        return "true".equals(getPageCache().get(KEY_MODIFIED));
    }
}
