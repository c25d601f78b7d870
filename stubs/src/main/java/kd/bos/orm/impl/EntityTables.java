// Stand-in for the host platform's entity tables: an entity's rows live in its table, written and read by ORM or SQL.
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A table that a db/schema.sql marks with "COMMENT ON TABLE t IS 'entity'" holds that entity's rows,
 * keyed by fid. Before a statement that names the table runs, the table is filled with the entity's
 * stored rows; after a statement that writes, the rows it added, changed or deleted go back into the
 * store. A column holds the property of its own name, of its name after "f" (fnumber: number), or the
 * id of the reference named between "f" and "id" (fmodelid: model); a column comment names any other.
 * A blank text is "" in the store and " " in the table, as the host keeps it.
 */
public final class EntityTables {

    private EntityTables() {
    }

    /** Fills the entity tables that the SQL names from the store; the tables it filled. */
    public static List<String> fill(Connection conn, Map<String, String> tables, String sql) throws SQLException {
        List<String> filled = new ArrayList<String>();
        for (Map.Entry<String, String> t : tables.entrySet()) {
            if (!Pattern.compile("(?i)\\b" + t.getKey() + "\\b").matcher(sql).find()) {
                continue;
            }
            Map<String, String> columns = columns(conn, t.getKey());
            try (Statement st = conn.createStatement()) {
                st.execute("delete from " + t.getKey());
            }
            for (DynamicObject row : MemoryStore.rows(t.getValue())) {
                List<String> names = new ArrayList<String>();
                List<Object> values = new ArrayList<Object>();
                for (Map.Entry<String, String> c : columns.entrySet()) {
                    String property = property(row, c.getKey(), c.getValue());
                    if (property != null && !(row.get(property) instanceof DynamicObjectCollection)) {
                        names.add(c.getKey());
                        values.add(column(row.get(property)));
                    }
                }
                StringBuilder marks = new StringBuilder();
                for (int i = 0; i < names.size(); i++) {
                    marks.append(i == 0 ? "?" : ",?");
                }
                try (PreparedStatement ps = conn.prepareStatement("insert into " + t.getKey() + " (" + String.join(",", names) + ") values (" + marks + ")")) {
                    for (int i = 0; i < values.size(); i++) {
                        ps.setObject(i + 1, values.get(i));
                    }
                    ps.executeUpdate();
                }
            }
            filled.add(t.getKey());
        }
        return filled;
    }

    /** What each of the tables holds, by table: the image that takeBack compares with. */
    public static Map<String, Map<Object, Map<String, Object>>> images(Connection conn, List<String> tables) throws SQLException {
        Map<String, Map<Object, Map<String, Object>>> images = new LinkedHashMap<String, Map<Object, Map<String, Object>>>();
        for (String table : tables) {
            images.put(table, read(conn, table));
        }
        return images;
    }

    /** Puts into the store what a statement added, changed or deleted in the tables filled before it. */
    public static void takeBack(Connection conn, Map<String, String> tables, Map<String, Map<Object, Map<String, Object>>> images) throws SQLException {
        for (Map.Entry<String, Map<Object, Map<String, Object>>> image : images.entrySet()) {
            String entity = tables.get(image.getKey());
            Map<String, String> columns = columns(conn, image.getKey());
            Map<Object, Map<String, Object>> now = read(conn, image.getKey());
            for (Map.Entry<Object, Map<String, Object>> r : now.entrySet()) {
                Map<String, Object> before = image.getValue().get(r.getKey());
                if (before != null && before.equals(r.getValue())) {
                    continue; // unchanged: the stored row stays as it is
                }
                DynamicObject row = before == null ? null : MemoryStore.get(entity, r.getKey());
                row = row == null ? new DynamicObject(entity) : row;
                for (Map.Entry<String, Object> c : r.getValue().entrySet()) {
                    if (before != null && Objects.equals(before.get(c.getKey()), c.getValue())) {
                        continue;
                    }
                    String property = property(row, c.getKey(), columns.get(c.getKey()));
                    if (property == null) {
                        property = learnt(entity, c.getKey(), columns.get(c.getKey()), c.getValue());
                    }
                    row.set(property, value(row.get(property), " ".equals(c.getValue()) ? "" : c.getValue()));
                }
                MemoryStore.put(entity, row);
            }
            for (Object gone : image.getValue().keySet()) {
                if (!now.containsKey(gone)) {
                    MemoryStore.removeIf(entity, row -> gone.equals(MemoryStore.keyOf(row.getPkValue())));
                }
            }
        }
    }

    /** The table's columns in lower case, each with its comment (the property it holds) or "". */
    private static Map<String, String> columns(Connection conn, String table) throws SQLException {
        Map<String, String> columns = new LinkedHashMap<String, String>();
        try (PreparedStatement ps = conn.prepareStatement("select column_name, remarks from information_schema.columns where table_name = ? order by ordinal_position")) {
            ps.setString(1, table.toUpperCase(Locale.ENGLISH));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    columns.put(rs.getString(1).toLowerCase(Locale.ENGLISH), rs.getString(2) == null ? "" : rs.getString(2));
                }
            }
        }
        return columns;
    }

    /** The table's rows by their fid (as a store key), each a map of column -> value. */
    private static Map<Object, Map<String, Object>> read(Connection conn, String table) throws SQLException {
        Map<Object, Map<String, Object>> rows = new LinkedHashMap<Object, Map<String, Object>>();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select * from " + table)) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(Locale.ENGLISH), rs.getObject(i));
                }
                rows.put(MemoryStore.keyOf(row.get("fid")), row);
            }
        }
        return rows;
    }

    /** The row's property that the column holds, or null. */
    private static String property(DynamicObject row, String column, String comment) {
        for (String p : row.getValues().keySet()) {
            if (comment.isEmpty() ? column.equalsIgnoreCase(p) || column.equalsIgnoreCase("f" + p) : comment.equalsIgnoreCase(p)) {
                return p;
            }
        }
        for (String p : row.getValues().keySet()) {
            if (comment.isEmpty() && column.equalsIgnoreCase("f" + p + "id")) {
                return p;
            }
        }
        return null;
    }

    /** The property a column holds on the entity's stored rows, else by the host's naming (a long "f...id" is a reference). */
    private static String learnt(String entity, String column, String comment, Object value) {
        for (DynamicObject other : MemoryStore.liveRows(entity)) {
            String property = property(other, column, comment);
            if (property != null) {
                return property;
            }
        }
        String name = !comment.isEmpty() ? comment : column.startsWith("f") ? column.substring(1) : column;
        return comment.isEmpty() && value instanceof Long && name.endsWith("id") && name.length() > 2 ? name.substring(0, name.length() - 2) : name;
    }

    /** A stored value as the column holds it: a reference as its id, a checkbox as "1"/"0", a blank text as " ". */
    private static Object column(Object value) {
        if ("".equals(value)) {
            return " ";
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? "1" : "0";
        }
        if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        return value == null || value instanceof Number || value instanceof Date ? value : value.toString();
    }

    /** A column's value as the property held it before: a reference reads its row, a checkbox "1", a decimal without the column's trailing zeros. */
    private static Object value(Object old, Object value) {
        if (old instanceof DynamicObject) {
            DynamicObject row = MemoryStore.get(((DynamicObject) old).getDataEntityType().getName(), value);
            return row == null ? value : row;
        }
        if (old instanceof Boolean) {
            return "1".equals(String.valueOf(value)) || Boolean.TRUE.equals(value);
        }
        if (old instanceof String && value != null) {
            return String.valueOf(value);
        }
        if (old instanceof Integer && value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (old instanceof Long && value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof BigDecimal) {
            BigDecimal number = ((BigDecimal) value).stripTrailingZeros();
            return number.scale() < 0 ? number.setScale(0) : number;
        }
        return value;
    }
}
