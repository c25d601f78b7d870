/*
 * Holds a tab's fixed identity, set once in the constructor, and a record map that callers fill
 * through getListRecordInfo. That getter hands out the live map, not a copy. isOnlyRead and
 * isSaveDim read their flags from the map.
 */
package kd.fi.bcm.formplugin.report.multi;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 报表多页签中一个页签的信息：页签标识、名称、报表与模板，以及页签记录（打开页签时交接的数据）。
 */
public class ReportTabInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 页签记录中“模板只读”的标识。 */
    public static final String ONLYREAD = "onlyread";
    /** 页签记录中“报表已保存维度”的标识。 */
    public static final String SAVEDIM = "savedim";

    private final String tabKey;
    private final String tabName;
    private final Object reportId;
    private final Object templateId;
    /**
     * The field is declared as HashMap, a Serializable type, and the values put in it must be
     * serializable too for the tab to serialize.
     */
    private final HashMap<String, Object> listRecordInfo = new HashMap<>(16);

    public ReportTabInfo(String tabKey, String tabName, Object reportId, Object templateId) {
        this.tabKey = tabKey;
        this.tabName = tabName;
        this.reportId = reportId;
        this.templateId = templateId;
    }

    public String getTabKey() {
        return tabKey;
    }

    public String getTabName() {
        return tabName;
    }

    public Object getReportId() {
        return reportId;
    }

    public Object getTemplateId() {
        return templateId;
    }

    public Map<String, Object> getListRecordInfo() {
        return listRecordInfo;
    }

    /** 模板只读：页签记录中 onlyread 为 true。 */
    public boolean isOnlyRead() {
        // String.valueOf turns a missing entry into "null", so an absent flag, Boolean false or
        // any text other than "true" in any case gives false.
        return Boolean.parseBoolean(String.valueOf(listRecordInfo.get(ONLYREAD)));
    }

    /** 报表已保存维度：页签记录中 savedim 为 true。 */
    public boolean isSaveDim() {
        return Boolean.parseBoolean(String.valueOf(listRecordInfo.get(SAVEDIM)));
    }
}
