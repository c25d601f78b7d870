// Stand-in for the host platform's event raised when a hyperlink cell of an entry grid is clicked.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private final int rowIndex;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    /** The field (column) of the clicked cell. */
    public String getFieldName() {
        return fieldName;
    }

    /** The entry row of the clicked cell. */
    public int getRowIndex() {
        return rowIndex;
    }
}
