// Stand-in for the host platform's SQL access: runs the given SQL unchanged on the in-memory H2 database.
package kd.bos.db;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.MemoryDataSet;
import kd.bos.db.impl.H2Database;
import kd.bos.orm.impl.EntityTables;

/**
 * Every route goes to the same database; a failing statement throws IllegalStateException. An entity's
 * table and its stored rows are one store (orm.impl.EntityTables).
 */
public final class DB {

    private DB() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /** Runs a query; the data set's columns are the result's column labels in lower case. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        Connection conn = H2Database.getConnection();
        synchronized (H2Database.class) {
            try {
                EntityTables.fill(conn, H2Database.entityTables(), sql);
            } catch (SQLException e) {
                throw failure(sql, e);
            }
            try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int count = md.getColumnCount();
                List<Object[]> rows = new ArrayList<Object[]>();
                while (rs.next()) {
                    Object[] row = new Object[count];
                    for (int i = 0; i < count; i++) {
                        Object v = rs.getObject(i + 1);
                        if (v instanceof Clob) {
                            Clob clob = (Clob) v;
                            v = clob.getSubString(1, (int) clob.length());
                        }
                        row[i] = v;
                    }
                    rows.add(row);
                }
                Field[] fields = new Field[count];
                for (int i = 0; i < count; i++) {
                    fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(Locale.ENGLISH), typeOf(md.getColumnClassName(i + 1)));
                }
                return new MemoryDataSet(new RowMeta(fields), rows);
            } catch (SQLException e) {
                throw failure(sql, e);
            }
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    /** Runs an insert, update or delete; the number of rows it changed. */
    public static int update(DBRoute route, String sql, Object[] params) {
        return tracking(sql, params, PreparedStatement::executeUpdate);
    }

    /** Runs the statement once per parameter row; the rows each run changed. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = update(route, sql, params.get(i));
        }
        return counts;
    }

    /** A new id from the one long sequence of the stand-in. */
    public static long genGlobalLongId() {
        return kd.bos.orm.impl.MemoryStore.nextId();
    }

    /** A new id as text for a row of the table, from the same sequence. */
    public static String genStringId(String table) {
        return genStringIds(table, 1)[0];
    }

    /** New ids as text for rows of the table, from the same sequence. */
    public static String[] genStringIds(String table, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = String.valueOf(kd.bos.orm.impl.MemoryStore.nextId());
        }
        return ids;
    }

    /** Whether the table exists in the database. */
    public static boolean exitsTable(DBRoute route, String table) {
        Connection conn = H2Database.getConnection();
        synchronized (H2Database.class) {
            try (ResultSet rs = conn.getMetaData().getTables(null, null, table.toUpperCase(Locale.ENGLISH), null)) {
                return rs.next();
            } catch (SQLException e) {
                throw failure(table, e);
            }
        }
    }

    /**
     * The host dialect's guard "if not exists (select 1 from ksql_indexes where ksql_indname = 'name')
     * statement": the statement runs only when no index or constraint has that name.
     */
    private static final java.util.regex.Pattern INDEX_GUARD = java.util.regex.Pattern.compile(
            "(?is)^\\s*if\\s+not\\s+exists\\s*\\(\\s*select\\s+1\\s+from\\s+ksql_indexes\\s+where\\s+ksql_indname\\s*=\\s*'([^']+)'\\s*\\)\\s*(.*?)\\s*;?\\s*$");

    /**
     * The host dialect's guard "if not exists (select 1 from ksql_usertables where ksql_tabname = 'name')
     * statement": the statement runs only when no table has that name.
     */
    private static final java.util.regex.Pattern TABLE_GUARD = java.util.regex.Pattern.compile(
            "(?is)^\\s*if\\s+not\\s+exists\\s*\\(\\s*select\\s+1\\s+from\\s+ksql_usertables\\s+where\\s+ksql_tabname\\s*=\\s*'([^']+)'\\s*\\)\\s*(.*?)\\s*;?\\s*$");

    private static final java.util.regex.Pattern ADD_PRIMARY_KEY = java.util.regex.Pattern.compile(
            "(?is)^\\s*alter\\s+table\\s+(\\S+)\\s+add\\s+constraint\\s+\\S+\\s+primary\\s+key\\s*\\(([^)]*)\\)\\s*;?\\s*$");

    /**
     * The columns of the table, in their order: names in lower case, types as the database names
     * them. A table that does not exist is an error.
     */
    public static List<FieldInfo> getFieldInfo(DBRoute route, String table) {
        if (table == null || !exitsTable(route, table)) {
            throw new IllegalStateException("Table not found: " + table);
        }
        Connection conn = H2Database.getConnection();
        synchronized (H2Database.class) {
            List<FieldInfo> fields = new ArrayList<FieldInfo>();
            try (ResultSet rs = conn.getMetaData().getColumns(null, null, table.toUpperCase(Locale.ENGLISH), null)) {
                while (rs.next()) {
                    fields.add(new FieldInfo(rs.getString("COLUMN_NAME").toLowerCase(Locale.ENGLISH),
                            rs.getString("TYPE_NAME").toLowerCase(Locale.ENGLISH)));
                }
                return fields;
            } catch (SQLException e) {
                throw failure(table, e);
            }
        }
    }

    /** The column names of the table in their order, in lower case. */
    public static List<String> getColumnNames(DBRoute route, String table) {
        List<String> names = new ArrayList<String>();
        for (FieldInfo field : getFieldInfo(route, table)) {
            names.add(field.getFieldName());
        }
        return names;
    }

    /** The indexes of the table (primary key included), each with its columns in order; names in lower case. */
    public static List<IndexInfo> getIndexInfo(DBRoute route, String table) {
        Connection conn = H2Database.getConnection();
        synchronized (H2Database.class) {
            java.util.Map<String, IndexInfo> indexes = new java.util.LinkedHashMap<String, IndexInfo>();
            java.util.Map<String, java.util.TreeMap<Integer, String>> columns = new java.util.HashMap<String, java.util.TreeMap<Integer, String>>();
            try (ResultSet rs = conn.getMetaData().getIndexInfo(null, null, table.toUpperCase(Locale.ENGLISH), false, false)) {
                while (rs.next()) {
                    String name = rs.getString("INDEX_NAME");
                    if (name == null) {
                        continue;
                    }
                    name = name.toLowerCase(Locale.ENGLISH);
                    if (!indexes.containsKey(name)) {
                        indexes.put(name, new IndexInfo(name));
                        columns.put(name, new java.util.TreeMap<Integer, String>());
                    }
                    columns.get(name).put(rs.getInt("ORDINAL_POSITION"), rs.getString("COLUMN_NAME").toLowerCase(Locale.ENGLISH));
                }
            } catch (SQLException e) {
                throw failure(table, e);
            }
            for (IndexInfo index : indexes.values()) {
                for (String column : columns.get(index.getIndexName()).values()) {
                    index.getIndexFieldInfo().add(new IndexInfo.IndexFieldInfo(column));
                }
            }
            return new ArrayList<IndexInfo>(indexes.values());
        }
    }

    /** The host dialect's "DROP INDEX table.index" becomes H2's "DROP INDEX index". */
    private static final java.util.regex.Pattern DROP_TABLE_INDEX = java.util.regex.Pattern.compile(
            "(?is)^\\s*drop\\s+index\\s+\\w+\\.(\\w+)\\s*;?\\s*$");

    /** Runs a statement; true once it has run. */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        java.util.regex.Matcher guard = INDEX_GUARD.matcher(sql);
        if (guard.matches()) {
            String name = guard.group(1).toUpperCase(Locale.ENGLISH);
            DataSet found = queryDataSet("ksql_indexes", route, "select count(*) as n from (select index_name as n from information_schema.indexes"
                    + " where index_name = ? union all select constraint_name from information_schema.table_constraints where constraint_name = ?) t",
                    new Object[]{name, name});
            if (found.next().getLong("n") > 0) {
                return true;
            }
            sql = guard.group(2);
        }
        java.util.regex.Matcher tableGuard = TABLE_GUARD.matcher(sql);
        if (tableGuard.matches()) {
            if (exitsTable(route, tableGuard.group(1))) {
                return true;
            }
            sql = tableGuard.group(2);
        }
        java.util.regex.Matcher dropIndex = DROP_TABLE_INDEX.matcher(sql);
        if (dropIndex.matches()) {
            sql = "DROP INDEX " + dropIndex.group(1);
        }
        java.util.regex.Matcher pk = ADD_PRIMARY_KEY.matcher(sql);
        if (pk.matches()) {
            // the host's databases make primary-key columns not null as the key is added; H2 wants it first
            for (String column : pk.group(2).split(",")) {
                execute(route, "alter table " + pk.group(1) + " alter column " + column.trim() + " set not null", null);
            }
        }
        tracking(sql, params, PreparedStatement::execute);
        return true;
    }

    /** How a statement that may write is run on its prepared statement. */
    private interface Run<T> {
        T run(PreparedStatement ps) throws SQLException;
    }

    /** Runs a statement that may write: the entity tables it names are filled before it, what it changed is taken back after. */
    private static <T> T tracking(String sql, Object[] params, Run<T> run) {
        Connection conn = H2Database.getConnection();
        synchronized (H2Database.class) {
            try (PreparedStatement ps = prepare(conn, sql, params)) {
                Map<String, Map<Object, Map<String, Object>>> images =
                        EntityTables.images(conn, EntityTables.fill(conn, H2Database.entityTables(), sql));
                T result = run.run(ps);
                EntityTables.takeBack(conn, H2Database.entityTables(), images);
                return result;
            } catch (SQLException e) {
                throw failure(sql, e);
            }
        }
    }

    /**
     * The host's SQL dialect has a two-argument DATEADD(date, seconds); it becomes H2's
     * DATEADD(SECOND, seconds, date) before the statement runs.
     */
    private static final java.util.regex.Pattern DATEADD = java.util.regex.Pattern.compile(
            "(?i)DATEADD\\(\\s*((?:[^(),]|\\([^()]*\\))+?)\\s*,\\s*((?:[^(),]|\\([^()]*\\))+?)\\s*\\)");

    /**
     * The host's paging "select TOP count,offset ..." becomes H2's "select ... LIMIT count OFFSET offset".
     */
    private static final java.util.regex.Pattern TOP_OFFSET = java.util.regex.Pattern.compile(
            "(?is)^\\s*select\\s+TOP\\s+(\\d+)\\s*,\\s*(\\d+)\\s+(.*?)\\s*;?\\s*$");

    private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
        sql = TOP_OFFSET.matcher(sql).replaceAll("select $3 LIMIT $1 OFFSET $2");
        PreparedStatement ps = conn.prepareStatement(DATEADD.matcher(sql).replaceAll("DATEADD(SECOND, $2, $1)"));
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object p = params[i];
                if (p instanceof kd.bos.dataentity.SqlParameter) {
                    p = ((kd.bos.dataentity.SqlParameter) p).getValue();
                }
                if (p instanceof Date && !(p instanceof java.sql.Date) && !(p instanceof Timestamp)) {
                    p = new Timestamp(((Date) p).getTime());
                }
                ps.setObject(i + 1, p);
            }
        }
        return ps;
    }

    private static DataType typeOf(String className) {
        if (className == null) {
            return DataType.AnyType;
        }
        if (className.equals(String.class.getName())) {
            return DataType.StringType;
        }
        if (className.equals(Integer.class.getName()) || className.equals(Short.class.getName())) {
            return DataType.IntegerType;
        }
        if (className.equals(Long.class.getName())) {
            return DataType.LongType;
        }
        if (className.equals(java.math.BigDecimal.class.getName())) {
            return DataType.BigDecimalType;
        }
        if (className.equals(Double.class.getName()) || className.equals(Float.class.getName())) {
            return DataType.DoubleType;
        }
        if (className.equals(Boolean.class.getName())) {
            return DataType.BooleanType;
        }
        if (className.startsWith("java.sql.") || className.startsWith("java.time.")) {
            return DataType.DateType;
        }
        return DataType.AnyType;
    }

    private static IllegalStateException failure(String sql, SQLException e) {
        return new IllegalStateException("SQL failed: " + e.getMessage() + " [" + sql + "]", e);
    }
}
