// Stand-in for the host platform's data-row cloner.
package kd.bos.dataentity.entity;

import kd.bos.orm.impl.MemoryStore;

/**
 * Clones a data row deeply: nested rows and entry collections are copied. With clearPk the copy
 * and its entry rows lose their ids, so saving it stores new rows.
 */
public class CloneUtils {

    private final boolean onlyDbProperty;
    private final boolean clearPk;

    public CloneUtils(boolean onlyDbProperty, boolean clearPk) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPk = clearPk;
    }

    public Object clone(DynamicObject row) {
        DynamicObject copy = MemoryStore.copy(row);
        if (clearPk) {
            clearPks(copy);
        }
        return copy;
    }

    private static void clearPks(DynamicObject row) {
        row.set(DynamicObject.PK, 0L);
        for (Object value : row.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject entry : (DynamicObjectCollection) value) {
                    clearPks(entry);
                }
            }
        }
    }
}
