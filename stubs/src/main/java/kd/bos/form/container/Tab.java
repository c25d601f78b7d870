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

    /** Activates (shows) the page with the key; it becomes the current page. Activating another page than the
     * current one raises tabSelected on the listeners. */
    public void activeTab(String tabKey) {
        boolean changed = tabKey != null && !tabKey.equals(currentTab);
        this.activeTab = tabKey;
        this.currentTab = tabKey;
        if (changed) {
            for (kd.bos.form.control.events.TabSelectListener listener : new java.util.ArrayList<kd.bos.form.control.events.TabSelectListener>(tabSelectListeners)) {
                listener.tabSelected(new kd.bos.form.control.events.TabSelectEvent(this, tabKey));
            }
        }
    }

    private final java.util.List<kd.bos.form.control.events.TabSelectListener> tabSelectListeners = new java.util.ArrayList<kd.bos.form.control.events.TabSelectListener>();

    public void addTabSelectListener(kd.bos.form.control.events.TabSelectListener listener) {
        tabSelectListeners.add(listener);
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
