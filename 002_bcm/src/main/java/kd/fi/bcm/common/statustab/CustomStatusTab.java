/*
 * Holds one status tab's display data: id, name, status text, status background colour,
 * close-button flag and icon class. Identity rests on tabId alone, because equals and hashCode
 * both use only it. Two tabs with the same id but different names therefore count as equal in
 * lists and sets.
 */
package kd.fi.bcm.common.statustab;

import java.io.Serializable;
import java.util.Objects;

public class CustomStatusTab implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tabId;
    private String tabName;
    /**
     * These defaults of empty status text, blue background and no close button apply to the
     * no-argument and three-argument constructors. The six-argument constructor overwrites them,
     * even with null.
     */
    private String tabStatusName = "";
    private String tabStatusBackColor = "blue";
    private boolean isShowClose = false;
    private String iconClass;

    public CustomStatusTab() {
    }

    /**
     * Leaves status text, colour and icon class at their field defaults, so iconClass stays null.
     */
    public CustomStatusTab(String tabId, String tabName, boolean isShowClose) {
        this.tabId = tabId;
        this.tabName = tabName;
        this.isShowClose = isShowClose;
    }

    public CustomStatusTab(String tabId, String tabName, String tabStatusName, String tabStatusBackColor, boolean isShowClose, String iconClass) {
        this.tabId = tabId;
        this.tabName = tabName;
        this.tabStatusName = tabStatusName;
        this.tabStatusBackColor = tabStatusBackColor;
        this.isShowClose = isShowClose;
        this.iconClass = iconClass;
    }

    public String getTabId() {
        return tabId;
    }

    /**
     * Changing the id of a tab already held in a hash-based set or map breaks later lookups, since
     * hashCode depends on it.
     */
    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public String getTabStatusName() {
        return tabStatusName;
    }

    public void setTabStatusName(String tabStatusName) {
        this.tabStatusName = tabStatusName;
    }

    public String getTabStatusBackColor() {
        return tabStatusBackColor;
    }

    public void setTabStatusBackColor(String tabStatusBackColor) {
        this.tabStatusBackColor = tabStatusBackColor;
    }

    public boolean isShowClose() {
        return isShowClose;
    }

    public void setShowClose(boolean showClose) {
        isShowClose = showClose;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a
        // CustomStatusTab, even with the same id.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CustomStatusTab that = (CustomStatusTab) o;
        return Objects.equals(tabId, that.tabId);
    }

    public String getIconClass() {
        return iconClass;
    }

    public void setIconClass(String iconClass) {
        this.iconClass = iconClass;
    }

    @Override
    public int hashCode() {
        // Hashes only tabId to stay consistent with equals. A null id hashes without error because
        // Objects.hash accepts null elements.
        return Objects.hash(tabId);
    }

    @Override
    public String toString() {
        return "CustomStatusTab{" +
                "tabId='" + tabId + '\'' +
                ", tabName='" + tabName + '\'' +
                ", tabStatusName='" + tabStatusName + '\'' +
                ", tabStatusBackColor='" + tabStatusBackColor + '\'' +
                ", isShowClose=" + isShowClose +
                ", iconClass='" + iconClass + '\'' +
                '}';
    }
}
