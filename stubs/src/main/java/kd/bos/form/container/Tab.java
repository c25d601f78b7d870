// Stand-in for the host platform's tab container (pages shown one at a time; the selected one is current).
package kd.bos.form.container;

public class Tab extends Container {

    private String currentTab;
    private String activeTab;

    public Tab() {
    }

    public Tab(String key) {
        super(key);
    }

    /** Selects the page with the key; it becomes the current page. */
    public void selectTab(String tabKey) {
        this.currentTab = tabKey;
    }

    /** Activates (shows) the page with the key; it becomes the current page. */
    public void activeTab(String tabKey) {
        this.activeTab = tabKey;
        this.currentTab = tabKey;
    }

    /** The key of the current page, or null. */
    public String getCurrentTab() {
        return currentTab;
    }

    /** Stand-in helper: the page last activated, or null. */
    public String getActiveTab() {
        return activeTab;
    }
}
