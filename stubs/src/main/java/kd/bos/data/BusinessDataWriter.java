// Stand-in for the host platform's low-level row writer (writes to the in-memory ORM store).
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class BusinessDataWriter {

    private BusinessDataWriter() {
    }

    /** Stores the rows under the type's entity; rows without id get a new one. */
    public static Object[] save(DynamicObjectType type, Object[] rows) {
        return SaveServiceHelper.save(type, rows);
    }

    /** Removes the entity's matching rows; how many were removed. */
    public static int delete(String entity, kd.bos.orm.query.QFilter[] filters) {
        return kd.bos.servicehelper.operation.DeleteServiceHelper.delete(entity, filters);
    }

    /** Removes the given rows of the type's entity. */
    public static void delete(DynamicObjectType type, Object[] rows) {
        Object[] pks = new Object[rows.length];
        for (int i = 0; i < rows.length; i++) {
            pks[i] = rows[i] instanceof DynamicObject ? ((DynamicObject) rows[i]).getPkValue() : rows[i];
        }
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete(type, pks);
    }
}
