// Stand-in for the host platform's database: one in-memory H2 database shared by all routes.
package kd.bos.db.impl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.h2.tools.RunScript;

/**
 * jdbc:h2:mem:bcm, kept open for the life of the JVM. On first connect every "db/schema.sql"
 * resource on the classpath is run. reset() drops everything and runs the schemas again.
 */
public final class H2Database {

    public static final String URL = "jdbc:h2:mem:bcm;DB_CLOSE_DELAY=-1";
    public static final String SCHEMA_RESOURCE = "db/schema.sql";

    private static Connection connection;
    private static Map<String, String> entityTables;

    private H2Database() {
    }

    /** The shared connection (auto-commit), opened and set up on first use. */
    public static synchronized Connection getConnection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(URL, "sa", "");
                runSchemas(connection);
                entityTables = null;
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open the in-memory database: " + e.getMessage(), e);
        }
    }

    /** Drops all tables and data, then runs the schema resources again. */
    public static synchronized void reset() {
        Connection conn = getConnection();
        try (Statement st = conn.createStatement()) {
            st.execute("DROP ALL OBJECTS");
            runSchemas(conn);
            entityTables = null;
        } catch (SQLException e) {
            throw new IllegalStateException("cannot reset the in-memory database: " + e.getMessage(), e);
        }
    }

    /** Table (lower case) -> entity, for each table a schema marks with the entity it holds ("COMMENT ON TABLE t IS 'entity'"). */
    public static synchronized Map<String, String> entityTables() {
        if (entityTables == null) {
            entityTables = new LinkedHashMap<String, String>();
            try (Statement st = getConnection().createStatement();
                 ResultSet rs = st.executeQuery("select table_name, remarks from information_schema.tables where remarks <> ''")) {
                while (rs.next()) {
                    entityTables.put(rs.getString(1).toLowerCase(Locale.ENGLISH), rs.getString(2));
                }
            } catch (SQLException e) {
                throw new IllegalStateException("cannot read the entity tables: " + e.getMessage(), e);
            }
        }
        return entityTables;
    }

    private static void runSchemas(Connection conn) throws SQLException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = H2Database.class.getClassLoader();
        }
        try {
            Enumeration<URL> schemas = loader.getResources(SCHEMA_RESOURCE);
            while (schemas.hasMoreElements()) {
                URL url = schemas.nextElement();
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    RunScript.execute(conn, reader);
                } catch (SQLException e) {
                    throw new SQLException("error in " + url + ": " + e.getMessage(), e);
                }
            }
        } catch (IOException e) {
            throw new SQLException("cannot read " + SCHEMA_RESOURCE + ": " + e.getMessage(), e);
        }
    }
}
