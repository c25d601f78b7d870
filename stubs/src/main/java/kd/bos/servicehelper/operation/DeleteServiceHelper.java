// Stand-in for the host platform's delete service (removes rows from the in-memory ORM store).
package kd.bos.servicehelper.operation;

import kd.bos.orm.impl.StoreQuery;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /** Removes the entity's rows that match every filter; returns how many were removed. */
    public static int delete(String entityName, QFilter[] filters) {
        return StoreQuery.delete(entityName, filters);
    }

    /** Removes the rows of the type's entity with those ids. */
    public static void delete(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object[] pks) {
        delete(type.getName(), new QFilter[]{new QFilter("id", "in", pks)});
    }
}
