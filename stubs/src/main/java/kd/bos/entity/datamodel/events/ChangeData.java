// Stand-in for the host platform's one value change of a data model (row, old and new value).
package kd.bos.entity.datamodel.events;

public class ChangeData {

    private final int rowIndex;
    private final Object oldValue;
    private final Object newValue;

    public ChangeData(int rowIndex, Object oldValue, Object newValue) {
        this.rowIndex = rowIndex;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    /** The entry row changed, -1 for a field of the form's data row. */
    public int getRowIndex() {
        return rowIndex;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
