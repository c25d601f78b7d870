package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * The data of an intercompany report: its fields (head) and its rows.
 */
public class IntrTable implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<IntrField> head;
    private List<IntrRow> rows;

    /**
     * Both lists are kept as given, not copied.
     */
    public IntrTable(List<IntrField> head, List<IntrRow> rows) {
        this.head = head;
        this.rows = rows;
    }

    /**
     * Reads the stored extended-data records into rows of the head's fields.
     */
    public IntrTable(List<IntrField> head, DynamicObjectCollection records) {
        this.head = head;
        // A null collection gives an empty row list, never a null one.
        this.rows = new ArrayList<>(records == null ? 0 : records.size());
        if (records != null) {
            for (DynamicObject record : records) {
                // Each row's values are keyed by the head's field numbers, so head and rows agree.
                rows.add(new IntrRow(head, record));
            }
        }
    }

    public List<IntrField> getHead() {
        return head;
    }

    public List<IntrRow> getRows() {
        return rows;
    }
}
