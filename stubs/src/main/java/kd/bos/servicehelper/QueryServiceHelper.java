// Stand-in for the host platform's query service (flat rows read from the in-memory ORM store).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.MemoryDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.StoreQuery;
import kd.bos.orm.query.QFilter;

/**
 * Each result row holds the fields asked, named by the path ("model.id") or by the alias after
 * " as "; a reference field gives the referenced id. See StoreQuery for entry rows.
 */
public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return StoreQuery.query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return StoreQuery.query(entityName, selectFields, filters, orderBy);
    }

    /** The first top rows of the ordered result. */
    /** As query(entityName, selectFields, filters, orderBy); algoKey only names the query. */
    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection rows = StoreQuery.query(entityName, selectFields, filters, orderBy);
        while (top >= 0 && rows.size() > top) {
            rows.remove(rows.size() - 1);
        }
        return rows;
    }

    /** As query(entityName, selectFields, filters, orderBy, top); algoKey only names the query. */
    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return query(entityName, selectFields, filters, orderBy, top);
    }

    /** The first result row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = StoreQuery.query(entityName, selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** As queryPrimaryKeys; the algo key only names the query. */
    public static List<Object> queryPrimaryKeys(String algoKey, String entityName, QFilter[] filters, String orderBy, int top) {
        return queryPrimaryKeys(entityName, filters, orderBy, top);
    }

    /** Ids of the matching rows, sorted; top -1 gives all. */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<Object>();
        for (DynamicObject row : StoreQuery.load(entityName, filters, orderBy)) {
            if (top >= 0 && ids.size() >= top) {
                break;
            }
            ids.add(row.getPkValue());
        }
        return ids;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return StoreQuery.exists(entityName, filters);
    }

    /** Whether a row with that id is stored. */
    public static boolean exists(String entityName, Object pk) {
        return exists(entityName, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    /** The first top rows of the ordered result (all when top is negative). */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, orderBy, top);
        List<StoreQuery.SelectField> select = StoreQuery.parseFields(selectFields);
        Field[] fields = new Field[select.size()];
        List<Object[]> values = new ArrayList<Object[]>();
        for (DynamicObject row : rows) {
            Object[] v = new Object[select.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = row.get(select.get(i).alias);
            }
            values.add(v);
        }
        for (int i = 0; i < fields.length; i++) {
            Object sample = null;
            for (Object[] v : values) {
                if (v[i] != null) {
                    sample = v[i];
                    break;
                }
            }
            fields[i] = new Field(select.get(i).alias, DataType.of(sample));
        }
        return new MemoryDataSet(new RowMeta(fields), values);
    }
}
