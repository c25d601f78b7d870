// Stand-in for the host platform's tree entry grid: an entry grid whose rows nest by their parent row ("pid").
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {

    private boolean collapse = true;

    public TreeEntryGrid(String key) {
        super(key);
    }

    /** Whether the grid shows its rows folded up (false: every level open). */
    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public boolean isCollapse() {
        return collapse;
    }

    private final java.util.List<kd.bos.form.control.events.RowClickEventListener> rowClickListeners = new java.util.ArrayList<>();

    public void addRowClickListener(kd.bos.form.control.events.RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** Stand-in helper: the host tells the grid's listeners that a row was clicked. */
    public void fireRowClick(kd.bos.form.control.events.RowClickEvent evt) {
        for (kd.bos.form.control.events.RowClickEventListener listener : rowClickListeners) {
            listener.entryRowClick(evt);
        }
    }

    /** The values the grid shows for the bound row: the row's values in the order of its type's properties. */
    public java.util.List<Object> getRowBindValue(kd.bos.form.BindingContext bindCtx) {
        kd.bos.dataentity.entity.DynamicObject row = (kd.bos.dataentity.entity.DynamicObject) bindCtx.getDataEntity();
        java.util.List<Object> values = new java.util.ArrayList<Object>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : bindCtx.getEntityType().getProperties()) {
            values.add(row.get(property.getName()));
        }
        return values;
    }
}
