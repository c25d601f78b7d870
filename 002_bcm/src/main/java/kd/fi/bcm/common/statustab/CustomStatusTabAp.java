/*
 * Bundles a list of status tabs with page-wide display settings: add-button and right-menu flags,
 * the focused tab id, and CSS strings for colours, top borders and sizes. The tab list starts as
 * an empty ArrayList. The constructor and the setter store whatever list they are given by
 * reference, so the caller's list is shared and may be null. getStatusTabByTabId is the only
 * lookup and reads from that same list.
 */
package kd.fi.bcm.common.statustab;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 自定义的的状态页页签AP（用于前后端交互）
 */
public class CustomStatusTabAp implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * The capacity of 16 only sizes the backing array; the list itself starts empty.
     */
    private List<CustomStatusTab> customStatusTabs = new ArrayList<>(16);
    private boolean isShowAddButton = false;
    private boolean isShowRightMenu = false;
    /**
     * Null until setFocusTabId is called. Nothing here checks that it names a tab in the list.
     */
    private String focusTabId;
    /**
     * 页签的背景颜色控制
     */
    private String tabFocusBackgroundColor = "#FFFFFF", tabUnFocusBackgroundColor = "#f2f9ff",
            tabFocusBorderTopStyle = "2.5px solid #5582F3", tabUnFocusBorderTopStyle = "2.5px solid #f2f9ff";
    /**
     * 页签名称最大宽度控制
     */
    private String tabNameMaxWidth = "300px";
    /**
     * 状态页页签状态最大宽度控制
     */
    private String tabStatusMaxWidth = "300px";

    /**
     * 搜索div的最小宽度控制
     */
    private String searchDivMinWidth = "250px";

    /**
     * 搜索结果divMaxHeight
     */
    private String searchResultMaxHeight = "250px";

    /**
     * Keeps every field default: an empty tab list, both flags false, no focused tab, and the
     * preset colour and size strings.
     */
    public CustomStatusTabAp() {
    }

    /**
     * Stores the given list by reference and leaves the right-menu flag false. A null list is
     * accepted and later makes getStatusTabByTabId return null.
     */
    public CustomStatusTabAp(List<CustomStatusTab> customStatusTabs, boolean isShowAddButton) {
        this.customStatusTabs = customStatusTabs;
        this.isShowAddButton = isShowAddButton;
    }

    public List<CustomStatusTab> getCustomStatusTabs() {
        return customStatusTabs;
    }

    public void setCustomStatusTabs(List<CustomStatusTab> customStatusTabs) {
        this.customStatusTabs = customStatusTabs;
    }

    public boolean isShowRightMenu() {
        return isShowRightMenu;
    }

    public void setShowRightMenu(boolean showRightMenu) {
        isShowRightMenu = showRightMenu;
    }

    public boolean isShowAddButton() {
        return isShowAddButton;
    }

    public void setShowAddButton(boolean showAddButton) {
        isShowAddButton = showAddButton;
    }

    public String getFocusTabId() {
        return focusTabId;
    }

    public void setFocusTabId(String focusTabId) {
        this.focusTabId = focusTabId;
    }

    public String getTabFocusBackgroundColor() {
        return tabFocusBackgroundColor;
    }

    public void setTabFocusBackgroundColor(String tabFocusBackgroundColor) {
        this.tabFocusBackgroundColor = tabFocusBackgroundColor;
    }

    public String getTabUnFocusBackgroundColor() {
        return tabUnFocusBackgroundColor;
    }

    public void setTabUnFocusBackgroundColor(String tabUnFocusBackgroundColor) {
        this.tabUnFocusBackgroundColor = tabUnFocusBackgroundColor;
    }

    public String getTabFocusBorderTopStyle() {
        return tabFocusBorderTopStyle;
    }

    public void setTabFocusBorderTopStyle(String tabFocusBorderTopStyle) {
        this.tabFocusBorderTopStyle = tabFocusBorderTopStyle;
    }

    public String getTabUnFocusBorderTopStyle() {
        return tabUnFocusBorderTopStyle;
    }

    public void setTabUnFocusBorderTopStyle(String tabUnFocusBorderTopStyle) {
        this.tabUnFocusBorderTopStyle = tabUnFocusBorderTopStyle;
    }

    public String getTabNameMaxWidth() {
        return tabNameMaxWidth;
    }

    public void setTabNameMaxWidth(String tabNameMaxWidth) {
        this.tabNameMaxWidth = tabNameMaxWidth;
    }

    public String getTabStatusMaxWidth() {
        return tabStatusMaxWidth;
    }

    public void setTabStatusMaxWidth(String tabStatusMaxWidth) {
        this.tabStatusMaxWidth = tabStatusMaxWidth;
    }

    public String getSearchDivMinWidth() {
        return searchDivMinWidth;
    }

    public void setSearchDivMinWidth(String searchDivMinWidth) {
        this.searchDivMinWidth = searchDivMinWidth;
    }

    public String getSearchResultMaxHeight() {
        return searchResultMaxHeight;
    }

    public void setSearchResultMaxHeight(String searchResultMaxHeight) {
        this.searchResultMaxHeight = searchResultMaxHeight;
    }


    /**
     * 根据页签id获取到页签
     *
     * @param tabId id
     * @return 页签
     */
    public CustomStatusTab getStatusTabByTabId(String tabId) {
        // Returns null for both a null and an empty list.
        if (customStatusTabs != null && !customStatusTabs.isEmpty()) {
            for (CustomStatusTab customStatusTab : customStatusTabs) {
                // Each stored tab must have a non-null id, since equals is called on it; a null
                // argument simply matches nothing. The first match wins, so a later tab with the
                // same id is never returned.
                if (customStatusTab.getTabId().equals(tabId)) {
                    return customStatusTab;
                }
            }
        }
        return null;
    }
}
