// Stand-in for the host platform's log store ORM (log rows kept in the in-memory ORM store).
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.impl.StoreQuery;
import kd.bos.orm.query.QFilter;

public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    /** Stores each row under its entity name, giving a new id to a row that has none. */
    public void insert(List<DynamicObject> rows) {
        for (DynamicObject row : rows) {
            MemoryStore.put(row.getDataEntityType().getName(), row);
        }
    }

    /** Removes the entity's log rows that match every filter. */
    public int delete(String entityName, QFilter[] filters) {
        return StoreQuery.delete(entityName, filters);
    }
}
