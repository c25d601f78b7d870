// Stand-in for the host platform's ORM reads and deletes, evaluated on the in-memory store.
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * load: copies of the stored rows that match. query: flat rows with the fields asked ("a.b",
 * "a.b as c"); a field inside an entry gives one row per entry row (one row with nulls when the
 * entry is empty), and the filters then apply to that entry row.
 */
public final class StoreQuery {

    private StoreQuery() {
    }

    /** A selected field: its path and the name it gets in the result row. */
    public static final class SelectField {
        public final String path;
        public final String alias;

        SelectField(String path, String alias) {
            this.path = path;
            this.alias = alias;
        }
    }

    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        return load(entity, filters, null);
    }

    /** Copies of the matching rows, sorted by orderBy ("a, b.c desc") when it is given. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<Object[]> matched = new ArrayList<Object[]>();
        for (DynamicObject row : MemoryStore.liveRows(entity)) {
            if (matchesAll(row, filters, Collections.<String, Object>emptyMap())) {
                matched.add(new Object[]{row, Collections.<String, Object>emptyMap()});
            }
        }
        sort(matched, orderBy, Collections.<SelectField>emptyList());
        List<DynamicObject> result = new ArrayList<DynamicObject>();
        for (Object[] m : matched) {
            result.add(MemoryStore.copy((DynamicObject) m[0]));
        }
        return result;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        for (DynamicObject row : MemoryStore.liveRows(entity)) {
            if (matchesAll(row, filters, Collections.<String, Object>emptyMap())) {
                return true;
            }
        }
        return false;
    }

    public static int delete(String entity, final QFilter[] filters) {
        return MemoryStore.removeIf(entity, row -> matchesAll(row, filters, Collections.<String, Object>emptyMap()));
    }

    public static List<SelectField> parseFields(String fields) {
        List<SelectField> result = new ArrayList<SelectField>();
        if (fields == null) {
            return result;
        }
        for (String part : splitTopLevel(fields)) {
            String f = part.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] pieces = f.split("(?i)\\s+as\\s+");
            String path = pieces[0].trim();
            result.add(new SelectField(path, pieces.length > 1 ? pieces[1].trim() : path));
        }
        return result;
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        List<SelectField> select = parseFields(fields);
        final List<Object[]> matched = new ArrayList<Object[]>();
        for (DynamicObject row : MemoryStore.liveRows(entity)) {
            for (Map<String, Object> fixed : expand(row, select)) {
                if (matchesAll(row, filters, fixed)) {
                    matched.add(new Object[]{row, fixed});
                }
            }
        }
        sort(matched, orderBy, select);
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        // Only a lone field that starts with count( is treated as an aggregate, and what is inside
        // the parentheses is never read: the result is one row holding the number of matched rows,
        // whereas in SQL count(field) leaves out rows whose field is null, and other aggregates
        // work too.
        if (select.size() == 1 && select.get(0).path.toLowerCase(Locale.ENGLISH).startsWith("count(")) {
            DynamicObject count = new DynamicObject(type);
            count.set(select.get(0).alias, matched.size());
            result.add(count);
            return result;
        }
        for (Object[] m : matched) {
            DynamicObject row = (DynamicObject) m[0];
            @SuppressWarnings("unchecked")
            Map<String, Object> fixed = (Map<String, Object>) m[1];
            DynamicObject flat = new DynamicObject(type);
            for (SelectField f : select) {
                flat.set(f.alias, value(row, f.path, fixed));
            }
            result.add(flat);
        }
        return result;
    }

    /** "case when path in ('a','b') then x else y end", x and y a path or CONVERT(VARCHAR(n),path). */
    private static final Pattern CASE = Pattern.compile(
            "(?is)case\\s+when\\s+(\\S+)\\s+in\\s*\\((.*?)\\)\\s+then\\s+(.+?)\\s+else\\s+(.+?)\\s+end");
    private static final Pattern CONVERT = Pattern.compile("(?i)convert\\s*\\(\\s*varchar\\s*\\(\\d+\\)\\s*,\\s*(.+?)\\s*\\)");

    /** The value of a selected field: a reference gives its id, a case expression its branch's value. */
    private static Object value(DynamicObject row, String path, Map<String, Object> fixed) {
        // Of the SQL case expression, only the form "case when path in (...) then ... else ...
        // end" is recognized; any other case form, function or arithmetic is read as a property
        // path.
        Matcher when = CASE.matcher(path);
        if (when.matches()) {
            Object tested = value(row, when.group(1), fixed);
            boolean in = false;
            // The list is split at every comma, even inside quotes, and each item is compared as
            // text with the tested value, so 'a,b' becomes two items and a number matches only
            // when its text form is identical, unlike SQL.
            for (String one : when.group(2).split(",")) {
                in |= String.valueOf(tested).equals(one.trim().replaceAll("^'|'$", ""));
            }
            return value(row, in ? when.group(3) : when.group(4), fixed);
        }
        Matcher convert = CONVERT.matcher(path);
        if (convert.matches()) {
            Object v = value(row, convert.group(1), fixed);
            return v == null ? null : String.valueOf(v);
        }
        Object v = PathReader.readOne(row, path, fixed);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof DynamicObjectCollection ? null : v;
    }

    /** The parts of a field list between commas that are outside parentheses and quotes. */
    private static List<String> splitTopLevel(String fields) {
        List<String> parts = new ArrayList<String>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < fields.length(); i++) {
            char c = fields.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                parts.add(fields.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(fields.substring(start));
        return parts;
    }

    /** One fixing of entry rows per flat result row. */
    private static List<Map<String, Object>> expand(DynamicObject row, List<SelectField> select) {
        List<Map<String, Object>> done = new ArrayList<Map<String, Object>>();
        LinkedList<Map<String, Object>> work = new LinkedList<Map<String, Object>>();
        work.add(new HashMap<String, Object>());
        while (!work.isEmpty()) {
            Map<String, Object> fixed = work.removeFirst();
            PathReader.Expansion expansion = null;
            for (SelectField f : select) {
                if (CASE.matcher(f.path).matches()) {
                    continue;
                }
                expansion = PathReader.findExpansion(row, f.path, fixed);
                if (expansion != null) {
                    break;
                }
            }
            if (expansion == null) {
                done.add(fixed);
                continue;
            }
            List<Map<String, Object>> more = new ArrayList<Map<String, Object>>();
            if (expansion.rows.isEmpty()) {
                Map<String, Object> next = new HashMap<String, Object>(fixed);
                next.put(expansion.prefix, PathReader.EMPTY_ENTRY);
                more.add(next);
            }
            for (DynamicObject entry : expansion.rows) {
                Map<String, Object> next = new HashMap<String, Object>(fixed);
                next.put(expansion.prefix, entry == null ? PathReader.EMPTY_ENTRY : entry);
                more.add(next);
            }
            work.addAll(0, more);
        }
        return done;
    }

    static boolean matchesAll(DynamicObject row, QFilter[] filters, Map<String, Object> fixed) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.matches(row, fixed)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void sort(List<Object[]> matched, String orderBy, List<SelectField> select) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Object[]> comparator = null;
        // Keys are split at every comma, so an order expression that holds a comma, such as a
        // function call, breaks apart, unlike SQL.
        for (String part : orderBy.split(",")) {
            String[] pieces = part.trim().split("\\s+");
            if (pieces[0].isEmpty()) {
                continue;
            }
            String named = pieces[0];
            for (SelectField f : select) {
                if (f.alias.equals(named) && !f.path.equals(named)) {
                    named = f.path;
                }
            }
            final String path = named;
            final boolean desc = pieces.length > 1 && "desc".equals(pieces[1].toLowerCase(Locale.ENGLISH));
            Comparator<Object[]> one = new Comparator<Object[]>() {
                @Override
                @SuppressWarnings("unchecked")
                public int compare(Object[] x, Object[] y) {
                    Object a = value((DynamicObject) x[0], path, (Map<String, Object>) x[1]);
                    Object b = value((DynamicObject) y[0], path, (Map<String, Object>) y[1]);
                    int c = compareNullsFirst(a, b);
                    return desc ? -c : c;
                }
            };
            comparator = comparator == null ? one : comparator.thenComparing(one);
        }
        if (comparator != null) {
            Collections.sort(matched, comparator);
        }
    }

    private static int compareNullsFirst(Object a, Object b) {
        a = Values.plain(a);
        b = Values.plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return Values.compare(a, b).intValue();
    }
}
