/*
 * Keeps a report page's tabs in the order they were opened, together with the key of the selected
 * tab. Tabs are matched by key with equals, so every tab key must be non-null. The selection is
 * stored as a key and looked up again on each read. As a result, closing the selected tab, or
 * selecting a key that has no tab, makes the current tab read as null.
 */
package kd.fi.bcm.formplugin.report.multi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 报表多页签管理：按打开顺序保存页签，并记住当前选中的页签。
 */
public class ReportTabManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ArrayList<ReportTabInfo> tabs = new ArrayList<>(16);
    /**
     * Holds a key rather than a tab reference, so it is never checked against the list when set.
     */
    private String selectTabKey;

    public List<ReportTabInfo> getTabs() {
        // Returns the live list, so callers that change it change the manager.
        return tabs;
    }

    public int getTabCount() {
        return tabs.size();
    }

    /** 加入页签，同标识的旧页签被替换（位置不变）。 */
    public void addReportTabInfo(ReportTabInfo tabInfo) {
        // Replaces the first tab with an equal key and keeps its position. For example, with tabs
        // A,B, adding a new B replaces index 1 and the count stays 2.
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).getTabKey().equals(tabInfo.getTabKey())) {
                tabs.set(i, tabInfo);
                return;
            }
        }
        tabs.add(tabInfo);
    }

    /** 加入尚未打开的页签；已有同标识页签时不加入，返回 false。 */
    public boolean addReportTabInfo4List(ReportTabInfo tabInfo) {
        if (searchTab(tabInfo.getTabKey()) != null) {
            return false;
        }
        tabs.add(tabInfo);
        return true;
    }

    /** 标识为 tabKey 的页签，没有时为 null。 */
    public ReportTabInfo searchTab(String tabKey) {
        for (ReportTabInfo tab : tabs) {
            if (tab.getTabKey().equals(tabKey)) {
                return tab;
            }
        }
        return null;
    }

    public void setSelectReportTabInfo(String tabKey) {
        this.selectTabKey = tabKey;
    }

    /** 当前选中的页签，未选中或已关闭时为 null。 */
    public ReportTabInfo getCurrSelectReportTabInfo() {
        return selectTabKey == null ? null : searchTab(selectTabKey);
    }

    /** 关闭页签：移除它，它是当前页签时不再有选中页签。 */
    public void releaseByKey(String tabKey) {
        // Removes every tab with this key; the selection is cleared only if it was this key, and
        // tabKey must be non-null.
        tabs.removeIf(tab -> tab.getTabKey().equals(tabKey));
        if (tabKey.equals(selectTabKey)) {
            selectTabKey = null;
        }
    }

    /** 关闭 tabKey 后应激活的页签：其余页签中最后打开的一个，没有时为 null。 */
    public String getLastTabKey(String tabKey) {
        // Scans from the newest tab backwards. With A,B,C, closing C gives B and closing B gives
        // C; when the only tab is tabKey itself, the result is null.
        for (int i = tabs.size() - 1; i >= 0; i--) {
            if (!tabs.get(i).getTabKey().equals(tabKey)) {
                return tabs.get(i).getTabKey();
            }
        }
        return null;
    }
}
