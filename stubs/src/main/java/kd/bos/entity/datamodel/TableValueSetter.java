// Stand-in for the host platform's batch of entry rows: the fields and, per row, their values in that order.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<String>();
    private final List<Object[]> rows = new ArrayList<Object[]>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    public void addField(String field) {
        fields.add(field);
    }

    /** Adds a row: its values in the order of the fields. */
    public void addRow(Object... values) {
        rows.add(values);
    }

    /** Sets the field's value in the row-th row, adding rows up to it. */
    public void set(String field, Object value, int row) {
        while (rows.size() <= row) {
            rows.add(new Object[fields.size()]);
        }
        int i = fields.indexOf(field);
        if (i < 0) {
            return;
        }
        Object[] values = rows.get(row);
        if (values.length <= i) {
            values = Arrays.copyOf(values, fields.size());
            rows.set(row, values);
        }
        values[i] = value;
    }

    public int getCount() {
        return rows.size();
    }

    public List<String> getFields() {
        return fields;
    }

    /** The value of the field in the row-th row, or null. */
    public Object getValue(String field, int row) {
        int i = fields.indexOf(field);
        Object[] values = rows.get(row);
        return i < 0 || i >= values.length ? null : values[i];
    }
}
