// Stand-in for the host platform's business data storage: one in-memory store of rows per entity name.
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Rows are kept as detached copies, keyed by their "id". A row (or entry row) stored without an id
 * (null, 0 or empty) gets the next value of the one long sequence, which also serves generated ids.
 * A row new to the store gets the host's defaults for the fields it never set (setDefaults).
 * Tests and the start use put / rows / clear.
 */
public final class MemoryStore {

    private static final Pattern DIGITS = Pattern.compile("-?\\d{1,18}");
    private static final long FIRST_ID = 100000L;

    private static final Map<String, LinkedHashMap<Object, DynamicObject>> ENTITIES =
            new LinkedHashMap<String, LinkedHashMap<Object, DynamicObject>>();
    private static long sequence = FIRST_ID;

    private MemoryStore() {
    }

    /** Stores a copy of the row under the entity (replacing the row with the same id); returns its id. */
    public static synchronized Object put(String entity, DynamicObject row) {
        assignIds(row);
        if (!table(entity).containsKey(keyOf(row.getPkValue()))) {
            setDefaults(row, table(entity).values());
        }
        DynamicObject stored = copy(row, entity);
        Object pk = stored.getPkValue();
        table(entity).put(keyOf(pk), stored);
        return pk;
    }

    /** Copies of the rows stored for the entity, in the order they were first stored. */
    public static synchronized List<DynamicObject> rows(String entity) {
        List<DynamicObject> result = new ArrayList<DynamicObject>();
        LinkedHashMap<Object, DynamicObject> table = ENTITIES.get(entity);
        if (table != null) {
            for (DynamicObject row : table.values()) {
                result.add(copy(row, entity));
            }
        }
        return result;
    }

    /** A copy of the row with that id, or null. */
    public static synchronized DynamicObject get(String entity, Object pk) {
        LinkedHashMap<Object, DynamicObject> table = ENTITIES.get(entity);
        DynamicObject row = table == null ? null : table.get(keyOf(pk));
        return row == null ? null : copy(row, entity);
    }

    public static synchronized Set<String> entities() {
        return new LinkedHashSet<String>(ENTITIES.keySet());
    }

    /** Removes every row of every entity. */
    public static synchronized void clear() {
        ENTITIES.clear();
    }

    public static synchronized long nextId() {
        return sequence++;
    }

    /** Gives an id to the row and its entry rows where they have none. */
    public static synchronized void assignIds(DynamicObject row) {
        if (isEmptyId(row.getPkValue())) {
            row.set(DynamicObject.PK, Long.valueOf(nextId()));
        } else {
            Object key = keyOf(row.getPkValue());
            if (key instanceof Long && ((Long) key).longValue() >= sequence) {
                sequence = ((Long) key).longValue() + 1;
            }
        }
        for (Object value : row.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject entry : (DynamicObjectCollection) value) {
                    assignIds(entry);
                }
            }
        }
    }

    /**
     * A new row's fields that it never set hold the host's defaults: a text field (one that holds text
     * on the entity's stored rows) is blank, a checkbox is false.
     */
    private static void setDefaults(DynamicObject row, Iterable<DynamicObject> stored) {
        for (DynamicObject other : stored) {
            for (Map.Entry<String, Object> e : other.getValues().entrySet()) {
                if (row.containsProperty(e.getKey())) {
                    continue;
                }
                if (e.getValue() instanceof String) {
                    row.set(e.getKey(), "");
                } else if (e.getValue() instanceof Boolean) {
                    row.set(e.getKey(), Boolean.FALSE);
                }
            }
        }
    }

    static synchronized List<DynamicObject> liveRows(String entity) {
        LinkedHashMap<Object, DynamicObject> table = ENTITIES.get(entity);
        return table == null ? new ArrayList<DynamicObject>() : new ArrayList<DynamicObject>(table.values());
    }

    static synchronized int removeIf(String entity, Predicate<DynamicObject> test) {
        LinkedHashMap<Object, DynamicObject> table = ENTITIES.get(entity);
        if (table == null) {
            return 0;
        }
        int before = table.size();
        table.values().removeIf(test);
        return before - table.size();
    }

    /** A deep copy of every stored row, for a transaction to restore. */
    public static synchronized Map<String, List<DynamicObject>> snapshot() {
        Map<String, List<DynamicObject>> result = new LinkedHashMap<String, List<DynamicObject>>();
        for (String entity : ENTITIES.keySet()) {
            result.put(entity, rows(entity));
        }
        return result;
    }

    /** Puts the store back to a snapshot taken earlier. */
    public static synchronized void restore(Map<String, List<DynamicObject>> snapshot) {
        ENTITIES.clear();
        for (Map.Entry<String, List<DynamicObject>> e : snapshot.entrySet()) {
            LinkedHashMap<Object, DynamicObject> table = table(e.getKey());
            for (DynamicObject row : e.getValue()) {
                table.put(keyOf(row.getPkValue()), copy(row, e.getKey()));
            }
        }
    }

    private static LinkedHashMap<Object, DynamicObject> table(String entity) {
        LinkedHashMap<Object, DynamicObject> table = ENTITIES.get(entity);
        if (table == null) {
            table = new LinkedHashMap<Object, DynamicObject>();
            ENTITIES.put(entity, table);
        }
        return table;
    }

    static boolean isEmptyId(Object pk) {
        if (pk == null) {
            return true;
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue() == 0L;
        }
        String s = pk.toString().trim();
        return s.isEmpty() || "0".equals(s);
    }

    /** Ids compare as longs when numeric (1, 1L and "1" are the same key). */
    public static Object keyOf(Object pk) {
        if (pk instanceof DynamicObject) {
            return keyOf(((DynamicObject) pk).getPkValue());
        }
        if (pk instanceof Number) {
            return Long.valueOf(((Number) pk).longValue());
        }
        if (pk != null && DIGITS.matcher(pk.toString().trim()).matches()) {
            return Long.valueOf(pk.toString().trim());
        }
        return pk;
    }

    /** Deep copy of a row: nested rows and entry collections are copied, other values shared. */
    public static DynamicObject copy(DynamicObject row) {
        return copy(row, null);
    }

    private static DynamicObject copy(DynamicObject row, String entity) {
        String name = row.getDataEntityType().getName();
        DynamicObject copy = new DynamicObject(entity != null && !entity.equals(name)
                ? new DynamicObjectType(entity) : row.getDataEntityType());
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            copy.set(e.getKey(), copyValue(e.getValue()));
        }
        copy.getDataEntityState().setChanged(false);
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection source = (DynamicObjectCollection) value;
            DynamicObjectCollection rows = new DynamicObjectCollection(source.getDynamicObjectType());
            for (DynamicObject entry : source) {
                rows.add(entry == null ? null : copy(entry, null));
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            return copy((DynamicObject) value, null);
        }
        if (value instanceof java.util.Date) {
            return ((java.util.Date) value).clone();
        }
        return value;
    }
}
