// Stand-in for the host platform's ORM property paths: reads "a.b.c" through nested rows and entries.
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A path segment that meets an entry collection reads every entry row, unless the query has fixed
 * that entry (prefix -> the one entry row, or EMPTY_ENTRY when the collection has none). A reference
 * kept only as its id answers "x.id" with the id, and its other fields from the row it names (see
 * referenced).
 */
public final class PathReader {

    /** Marks a fixed entry whose collection is empty: its fields read as null. */
    public static final Object EMPTY_ENTRY = new Object();

    private PathReader() {
    }

    /** An entry collection met on a path that the query has not fixed yet. */
    public static final class Expansion {
        public final String prefix;
        public final DynamicObjectCollection rows;

        Expansion(String prefix, DynamicObjectCollection rows) {
            this.prefix = prefix;
            this.rows = rows;
        }
    }

    /** Every value the path reaches from the row (one value unless it goes through unfixed entries). */
    public static List<Object> read(DynamicObject root, String path, Map<String, Object> fixed) {
        if (root.containsProperty(path)) {
            return Collections.singletonList(root.get(path));
        }
        List<Object> current = new ArrayList<Object>();
        current.add(root);
        String prefix = null;
        String[] segs = path.split("\\.");
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            prefix = prefix == null ? seg : prefix + "." + seg;
            List<Object> next = new ArrayList<Object>();
            for (Object c : current) {
                Object v = step(c, seg);
                if (i + 1 < segs.length && !DynamicObject.PK.equals(segs[i + 1])) {
                    v = referenced(c, seg, v);
                }
                if (v instanceof DynamicObjectCollection) {
                    Object f = fixed == null ? null : fixed.get(prefix);
                    DynamicObjectCollection rows = (DynamicObjectCollection) v;
                    if (f != null) {
                        next.add(f == EMPTY_ENTRY ? null : f);
                    } else if (rows.isEmpty()) {
                        next.add(null);
                    } else {
                        next.addAll(rows);
                    }
                } else {
                    next.add(v);
                }
            }
            current = next;
        }
        return current;
    }

    /** The first value the path reaches, or null. */
    public static Object readOne(DynamicObject root, String path, Map<String, Object> fixed) {
        List<Object> values = read(root, path, fixed);
        return values.isEmpty() ? null : values.get(0);
    }

    /** The first entry collection on the path that is not fixed yet, or null. */
    public static Expansion findExpansion(DynamicObject root, String path, Map<String, Object> fixed) {
        if (root.containsProperty(path) && !(root.get(path) instanceof DynamicObjectCollection)) {
            return null;
        }
        Object current = root;
        String prefix = null;
        for (String seg : path.split("\\.")) {
            prefix = prefix == null ? seg : prefix + "." + seg;
            Object v = step(current, seg);
            if (v instanceof DynamicObjectCollection) {
                Object f = fixed.get(prefix);
                if (f == null) {
                    return new Expansion(prefix, (DynamicObjectCollection) v);
                }
                current = f == EMPTY_ENTRY ? null : f;
            } else {
                current = v;
            }
            if (current == null) {
                return null;
            }
        }
        return null;
    }

    /**
     * A reference kept only as its id, read further: the row it names, of the entity that other
     * stored rows of the same entity hold under that property, else the one stored row of any entity
     * with that id; the id itself when no row or several rows have it.
     */
    private static Object referenced(Object current, String seg, Object value) {
        if (!(current instanceof DynamicObject) || value == null || value instanceof DynamicObject || value instanceof DynamicObjectCollection) {
            return value;
        }
        for (DynamicObject row : MemoryStore.rows(((DynamicObject) current).getDataEntityType().getName())) {
            Object ref = row.get(seg);
            if (ref instanceof DynamicObject) {
                DynamicObject target = MemoryStore.get(((DynamicObject) ref).getDataEntityType().getName(), value);
                return target == null ? value : target;
            }
        }
        // ids come from one sequence: the one stored row that has the id
        DynamicObject found = null;
        for (String entity : MemoryStore.entities()) {
            DynamicObject target = MemoryStore.get(entity, value);
            if (target != null && found != null) {
                return value;
            }
            found = target == null ? found : target;
        }
        return found == null ? value : found;
    }

    private static Object step(Object current, String seg) {
        if (current instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) current;
            // the host's property names are case-insensitive (DynamicObject.get)
            return row.get(seg);
        }
        if (current != null && !(current instanceof DynamicObjectCollection) && DynamicObject.PK.equals(seg)) {
            return current;
        }
        return null;
    }
}
