// Stand-in for the host platform's save service (writes to the in-memory ORM store).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.MemoryStore;

/**
 * Saving gives a new id to a row (and entry row) that has none, then stores a copy under the row's
 * entity name, replacing a stored row with the same id. The saved objects are returned.
 */
public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static DynamicObject[] save(DynamicObject[] rows) {
        if (rows != null) {
            for (DynamicObject row : rows) {
                if (row != null) {
                    MemoryStore.put(row.getDataEntityType().getName(), row);
                }
            }
        }
        return rows;
    }

    public static Object[] save(DynamicObjectType type, Object[] rows) {
        if (rows != null) {
            for (Object row : rows) {
                if (row instanceof DynamicObject) {
                    String name = type != null && type.getName() != null
                            ? type.getName() : ((DynamicObject) row).getDataEntityType().getName();
                    MemoryStore.put(name, (DynamicObject) row);
                }
            }
        }
        return rows;
    }

    public static DynamicObject[] save(DynamicObject[] rows, kd.bos.dataentity.OperateOption option) {
        return save(rows);
    }

    /** Writes rows that already have an id back to the store. */
    public static void update(DynamicObject row) {
        save(new DynamicObject[]{row});
    }

    public static void update(DynamicObject[] rows) {
        save(rows);
    }

    public static void update(DynamicObject[] rows, kd.bos.dataentity.OperateOption option) {
        save(rows);
    }
}
