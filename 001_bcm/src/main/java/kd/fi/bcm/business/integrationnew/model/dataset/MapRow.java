package kd.fi.bcm.business.integrationnew.model.dataset;

import java.util.Map;

/**
 * A source row held as a map of field name -> value.
 */
public class MapRow implements IRow {

    private final Map<String, Object> values;

    public MapRow(Map<String, Object> values) {
        // The caller's map is kept, not copied, so later changes to it show in the row.
        this.values = values;
    }

    @Override
    public Object get(String field) {
        // Null both for an absent field and for a field holding null.
        return values.get(field);
    }
}
