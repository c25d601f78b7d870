// Stand-in for the host platform's filter of a report query: the filter form's values and the common filters by entity.
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class FilterInfo {

    private final DynamicObject values;
    private final Map<String, QFilter> commFilter = new LinkedHashMap<String, QFilter>();

    /** The filter of the values of the filter form's row (a base data field holds its row, a multi-select field its rows). */
    public FilterInfo(DynamicObject values) {
        this.values = values;
    }

    /** The filter item of the field, or null when the filter form has no such field. */
    public FilterItemInfo getFilterItem(String propName) {
        return values.containsProperty(propName) ? new FilterItemInfo(propName, values.get(propName)) : null;
    }

    public DynamicObject getDynamicObject(String propName) {
        return (DynamicObject) values.get(propName);
    }

    /** The rows chosen in a multi-select field (none when empty). */
    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        Object rows = values.get(propName);
        return rows == null ? new DynamicObjectCollection() : (DynamicObjectCollection) rows;
    }

    /** The common (list) filter of each entity. */
    public Map<String, QFilter> getCommFilter() {
        return commFilter;
    }
}
