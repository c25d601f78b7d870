/*
 * Holds the value items collected for a row in the order they were added, and getValueList returns
 * that same list, not a copy.
 */
package kd.fi.bcm.business.integrationnew.model.value;

import java.util.ArrayList;
import java.util.List;

/**
 * The values collected for one mapping row.
 */
public class ValueList {

    private final List<IValueItem> valueList = new ArrayList<>(8);

    public void addValue(IValueItem item) {
        valueList.add(item);
    }

    public List<IValueItem> getValueList() {
        return valueList;
    }
}
