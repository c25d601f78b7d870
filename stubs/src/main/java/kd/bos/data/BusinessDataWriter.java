// Stand-in for the host platform's low-level row writer (writes to the in-memory ORM store).
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class BusinessDataWriter {

    private BusinessDataWriter() {
    }

    /** Stores the rows under the type's entity; rows without id get a new one. */
    public static void save(DynamicObjectType type, Object[] rows) {
        SaveServiceHelper.save(type, rows);
    }

    /** Removes the entity's matching rows; how many were removed. */
    public static int delete(String entity, kd.bos.orm.query.QFilter[] filters) {
        return kd.bos.servicehelper.operation.DeleteServiceHelper.delete(entity, filters);
    }
}
