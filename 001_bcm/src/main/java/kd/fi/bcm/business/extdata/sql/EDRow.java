package kd.fi.bcm.business.extdata.sql;

import java.math.BigDecimal;
import java.util.Map;

/**
 * One row of extension data, keyed by dimension number and extension field number.
 */
public class EDRow {

    private final Map<String, Object> values;

    public EDRow(Map<String, Object> values) {
        this.values = values;
    }

    public Object getOriginalValue(String key) {
        return values.get(key);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * null when the value is empty.
     */
    public BigDecimal getBigDecimal(String key) {
        Object value = values.get(key);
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
