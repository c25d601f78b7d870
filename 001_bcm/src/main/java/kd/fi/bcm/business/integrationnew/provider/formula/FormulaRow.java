package kd.fi.bcm.business.integrationnew.provider.formula;

import java.util.Map;

import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

/**
 * The result of one formula mapping: its key (the mapping row's uuid, followed by
 * "|targetDim|targetMember" for each floating member), its value (a number, or a map of column
 * -> value, "-1" for a result that is not a number or an error text) and where it came from.
 */
public class FormulaRow implements IRow {

    private final String key;

    private final Object value;

    /**
     * Not final, because it is set after construction; it stays null until setDataTraceFrom is
     * called.
     */
    private DataTraceFrom dataTraceFrom;

    public FormulaRow(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    /**
     * "key", "value" or "datatracefrom"; for a map value also its columns.
     */
    @Override
    public Object get(String field) {
        // The three fixed names are checked first, so a map column named "key", "value" or
        // "datatracefrom" cannot be read through get.
        if ("key".equals(field)) {
            return key;
        }
        if ("value".equals(field)) {
            return value;
        }
        if ("datatracefrom".equals(field)) {
            return dataTraceFrom;
        }
        // Any other field of a value that is not a map reads as null, and so does a column the map
        // lacks.
        return value instanceof Map ? ((Map<?, ?>) value).get(field) : null;
    }

    public void setDataTraceFrom(DataTraceFrom dataTraceFrom) {
        this.dataTraceFrom = dataTraceFrom;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
