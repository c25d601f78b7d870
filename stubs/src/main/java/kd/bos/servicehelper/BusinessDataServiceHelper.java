// Stand-in for the host platform's business data loading service (reads the in-memory ORM store).
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.impl.StoreQuery;
import kd.bos.orm.query.QFilter;

/**
 * Loads give detached copies of the whole stored rows (nested rows and entries kept); the field list
 * does not trim them. Changes reach the store only through SaveServiceHelper.
 */
public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = StoreQuery.load(entityName, filters);
        return rows.toArray(new DynamicObject[0]);
    }

    /** Matching rows sorted by orderBy ("a, b.c desc"). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return StoreQuery.load(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /** Page pageIndex (from 0) of pageSize rows, after sorting. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
            int pageIndex, int pageSize) {
        List<DynamicObject> rows = StoreQuery.load(entityName, filters, orderBy);
        int from = Math.min(rows.size(), pageIndex * pageSize);
        return rows.subList(from, Math.min(rows.size(), from + pageSize)).toArray(new DynamicObject[0]);
    }

    /** The rows with those ids, of the type's entity. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> rows = new java.util.ArrayList<DynamicObject>();
        for (Object pk : pks) {
            DynamicObject row = MemoryStore.get(type.getName(), pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /** The row with that id, or null when there is none. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return MemoryStore.get(entityName, pk);
    }

    /** The first matching row, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = StoreQuery.load(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Matching rows keyed by id, in store order. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<Object, DynamicObject>();
        for (DynamicObject row : StoreQuery.load(entityName, filters)) {
            result.put(row.getPkValue(), row);
        }
        return result;
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters, null);
    }

    /** Matching rows keyed by id, sorted by orderBy. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters,
            String orderBy) {
        Map<Object, DynamicObject> result = new LinkedHashMap<Object, DynamicObject>();
        for (DynamicObject row : StoreQuery.load(entityName, filters, orderBy)) {
            result.put(row.getPkValue(), row);
        }
        return result;
    }

    /** The rows of the type's entity with those ids, keyed by id. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        return loadFromCache(pks, type.getName());
    }

    /** The entity's rows with those ids, keyed by id. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> result = new LinkedHashMap<Object, DynamicObject>();
        for (Object pk : pks) {
            DynamicObject row = MemoryStore.get(entityName, pk);
            if (row != null) {
                result.put(row.getPkValue(), row);
            }
        }
        return result;
    }

    /** As loadSingle: the store is the cache. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    /** As loadSingle with the properties: the store is the cache. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName, selectProperties);
    }

    /** The first row of the entity matching the filters, with all its properties; null if none. */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    /** Removes the rows of the type's entity with those ids. */
    public static void delete(DynamicObjectType type, Object[] pks) {
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete(type, pks);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(new DynamicObjectType(entityName));
    }
}
