package kd.fi.bcm.business.integrationnew.model.value;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;

/**
 * A collected value, its target members by dimension number and, when tracing is on, where it came
 * from.
 */
public class ValueItem implements IValueItem {

    private final Map<String, Object> properties;
    private Object value;
    private DataTraceFrom dataTraceFrom;

    public ValueItem() {
        this.properties = new LinkedHashMap<>(8);
    }

    /**
     * A copy of the members of another item (not its value or trace).
     */
    public ValueItem(ValueItem other) {
        // Value and trace stay null until set, and OlapOutput throws on a null value.
        this.properties = new LinkedHashMap<>(other.properties);
    }

    @Override
    public Object getProperty(String dimNumber) {
        return properties.get(dimNumber);
    }

    public void setProperty(String dimNumber, Object member) {
        // Setting the same dimension again replaces the member but keeps its place.
        properties.put(dimNumber, member);
    }

    public Map<String, Object> getProperties() {
        // This is the live map; OlapOutput takes its keys as cross dimensions.
        return properties;
    }

    @Override
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setDataTraceFrom(DataTraceFrom dataTraceFrom) {
        this.dataTraceFrom = dataTraceFrom;
    }
}
