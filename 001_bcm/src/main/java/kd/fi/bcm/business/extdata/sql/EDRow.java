package kd.fi.bcm.business.extdata.sql;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One row of extension data: its values in the order of the metadata columns (dimension numbers
 * and extension field numbers).
 */
public class EDRow {

    private final EDResultSetMetaData metaData;
    private final List<Object> values = new ArrayList<>(16);
    private Long pkId;
    private String spkId;

    public EDRow(EDResultSetMetaData metaData) {
        this.metaData = metaData;
    }

    /**
     * A row whose columns are the keys of the map, in the map's order.
     */
    public EDRow(Map<String, Object> values) {
        // The metadata column and its value are added in the same step, so column index and value
        // position stay aligned.
        this(new EDResultSetMetaData());
        values.forEach((key, value) -> {
            metaData.addColumnMeta(key);
            addValue(value);
        });
    }

    public EDResultSetMetaData getMetaData() {
        return metaData;
    }

    /**
     * The id of the stored record the row was read from.
     */
    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    public void setSpkId(String spkId) {
        this.spkId = spkId;
    }

    public void addValue(Object value) {
        values.add(value);
    }

    public List<Object> getValues() {
        return values;
    }

    /**
     * Unlike getOriginalValue, an index out of range throws instead of giving null.
     */
    public Object getValue(int index) {
        return values.get(index);
    }

    public Object getOriginalValue(String key) {
        int index = metaData.getColIndex(key);
        // A missing column or a column with no value yet gives null, not an exception.
        return index < 0 || index >= values.size() ? null : values.get(index);
    }

    public String getString(String key) {
        Object value = getOriginalValue(key);
        return value == null ? null : value.toString();
    }

    /**
     * null when the value is empty.
     */
    public BigDecimal getBigDecimal(String key) {
        Object value = getOriginalValue(key);
        // A BigDecimal comes back as it is. Other values are parsed from their text, for example
        // "12.50" gives 12.50, and non-numeric text throws NumberFormatException.
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value.toString().isEmpty() ? null : new BigDecimal(value.toString());
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
