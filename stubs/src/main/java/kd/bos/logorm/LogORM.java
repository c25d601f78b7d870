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

    /**
     * The fields ("a, b.c as d") of the entity's log rows matching every filter: limit rows from the
     * start-th on (all from there when limit is negative).
     */
    public kd.bos.algo.DataSet queryDataSet(String entityName, String selectFields, QFilter[] filters, int start, int limit) {
        kd.bos.algo.DataSet rows = kd.bos.servicehelper.QueryServiceHelper.queryDataSet("logorm", entityName, selectFields, filters, null,
                limit < 0 ? -1 : start + limit);
        for (int i = 0; i < start && rows.hasNext(); i++) {
            rows.next();
        }
        return rows;
    }

    /** Removes the entity's log rows that match every filter. */
    public int delete(String entityName, QFilter[] filters) {
        return StoreQuery.delete(entityName, filters);
    }
}
