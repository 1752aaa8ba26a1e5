// Stand-in for the host platform: JDBC access to the one H2 database behind every DBRoute.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDException;

public class DB {

    /** The setting that names the database; by default an in-memory H2 database. */
    public static final String URL_SETTING = "kd.db.url";

    private static final String DEFAULT_URL =
            "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";

    /** The stand-in's own tables first, then the schema that the project ships. */
    private static final String[] SCHEMAS = {"stubs-schema.sql", "schema.sql"};

    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);

    private static boolean schemaLoaded;

    @FunctionalInterface
    private interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    /** Opens a connection; the first one loads the schemas. */
    public static synchronized Connection openConnection() {
        try {
            Connection connection = DriverManager.getConnection(System.getProperty(URL_SETTING, DEFAULT_URL), "sa", "");
            if (!schemaLoaded) {
                schemaLoaded = true;
                try (Statement st = connection.createStatement()) {
                    for (String schema : SCHEMAS) {
                        if (DB.class.getClassLoader().getResource(schema) != null) {
                            st.execute("RUNSCRIPT FROM 'classpath:/" + schema + "'");
                        }
                    }
                }
            }
            return connection;
        } catch (SQLException e) {
            throw new KDException("cannot open the database: " + e.getMessage(), e);
        }
    }

    /** Runs on the thread's open transaction, else on a connection of its own that commits at once. */
    private static <T> T run(String sql, Work<T> work) {
        Connection current = TX.currentConnection();
        try {
            if (current != null) {
                return work.run(current);
            }
            try (Connection connection = openConnection()) {
                return work.run(connection);
            }
        } catch (SQLException e) {
            throw new KDException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value instanceof java.util.Date && !(value instanceof java.sql.Timestamp)) {
                value = new java.sql.Timestamp(((java.util.Date) value).getTime());
            } else if (value instanceof Character || value instanceof Boolean) {
                value = value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString();
            }
            ps.setObject(i + 1, value);
        }
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, connection -> {
            try (PreparedStatement ps = prepare(connection, sql, params);
                 java.sql.ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return query(route, sql, DataSet::new);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, DataSet::new);
    }

    public static void execute(DBRoute route, SqlBuilder sql) {
        execute(route, sql.getSql(), sql.getParams());
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        run(sql, connection -> {
            try (PreparedStatement ps = prepare(connection, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        run(sql, connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static long genLongId(String type) {
        return IDS.incrementAndGet();
    }
}
