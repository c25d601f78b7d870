package kd.fi.bcm.business.sql;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.ArrayRow;

/**
 * The rows a cube query gives: per cell the members of the selected dimensions, in their order,
 * then the values of the measures; read with a cursor (next, then get by field) or as a map.
 */
public class MDResultSet {

    private final int dimensionCount;
    private final RowMeta rowMeta;
    private final List<Row> rows = new ArrayList<>(16);
    /**
     * Starts before the first row; next() must succeed before getRow() or the get* methods are
     * used.
     */
    private int cursor = -1;

    public MDResultSet(List<String> selectFields, List<String> measures) {
        this.dimensionCount = selectFields.size();
        Field[] fields = new Field[selectFields.size() + measures.size()];
        for (int i = 0; i < fields.length; i++) {
            // Dimension members are typed as text; measure values can be of any type.
            fields[i] = i < dimensionCount ? new Field(selectFields.get(i), DataType.StringType)
                    : new Field(measures.get(i - dimensionCount), DataType.AnyType);
        }
        this.rowMeta = new RowMeta(fields);
    }

    /**
     * One row: the members and then the measure values.
     */
    public void addRow(Object[] values) {
        rows.add(new ArrayRow(rowMeta, values));
    }

    public List<Row> getRows() {
        return rows;
    }

    public boolean next() {
        // The cursor keeps moving past the end; once this returns false, getRow() has no row to
        // return.
        return ++cursor < rows.size();
    }

    public Row getRow() {
        return rows.get(cursor);
    }

    public String getString(String field) {
        return getRow().getString(field);
    }

    public int getInt(String field) {
        Integer value = getRow().getInteger(field);
        // A missing measure value reads as 0, the same as a stored 0.
        return value == null ? 0 : value;
    }

    /**
     * Members joined with '|' -> the value of the first measure, e.g. "E1|1001|FY2024" -> 100.
     */
    public Map<String, Object> asMap() {
        Map<String, Object> result = new LinkedHashMap<>(rows.size());
        for (Row row : rows) {
            List<String> members = new ArrayList<>(dimensionCount);
            for (int i = 0; i < dimensionCount; i++) {
                members.add(String.valueOf(row.get(i)));
            }
            // Rows with the same members overwrite earlier ones; with no measures each key maps to
            // null, and a null member joins as "null".
            result.put(String.join("|", members), rowMeta.getFields().length > dimensionCount ? row.get(dimensionCount) : null);
        }
        return result;
    }
}
