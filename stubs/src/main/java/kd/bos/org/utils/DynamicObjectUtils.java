// Stand-in for the host platform's org utilities on data rows.
package kd.bos.org.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectUtils {

    private DynamicObjectUtils() {
    }

    /**
     * Copies the values of the source row into the target row; entry rows are copied one by one
     * into the target's entries.
     */
    public static void copy(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> e : source.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection entries = target.getDynamicObjectCollection(e.getKey());
                entries.clear();
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    DynamicObject copy = entries.addNew();
                    copy(row, copy);
                }
            } else {
                target.set(e.getKey(), e.getValue());
            }
        }
    }
}
