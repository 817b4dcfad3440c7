/*
 * Stand-in for the QED embedded database's JDBC driver, which no registry serves. It takes the
 * jdbc:qed:DIR[;create=true][;mode=r|rw] URLs that fig.io builds and hands the real work on to
 * H2, which keeps the database as plain files directly in DIR, released when the connection
 * closes. Only what fig.io calls is here.
 */
package com.quadcap.jdbc;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class JdbcDriver implements Driver {

    private static final String URL_PREFIX = "jdbc:qed:";
    private static final String DATABASE_NAME = "qed";
    // H2's SQLState for a unique index or primary key violation
    private static final String DUPLICATE_KEY_STATE = "23505";

    static {
        try {
            DriverManager.registerDriver(new JdbcDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String[] parts = url.substring(URL_PREFIX.length()).split(";");
        File dir = new File(parts[0]).getAbsoluteFile();
        boolean create = false;
        boolean readOnly = false;
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].equals("create=true")) {
                create = true;
            } else if (parts[i].equals("mode=r")) {
                readOnly = true;
            }
        }
        if (create) {
            dir.mkdirs();
        }
        String h2Url = "jdbc:h2:file:" + new File(dir, DATABASE_NAME).getPath()
            + ";TRACE_LEVEL_FILE=0"
            + (create ? "" : ";IFEXISTS=TRUE")
            + (readOnly ? ";ACCESS_MODE_DATA=r" : "");
        return (Connection) wrap(DriverManager.getConnection(h2Url), Connection.class);
    }

    // QED's column types timestamp(32) and varchar(0) (text of any length) in H2's words
    private static String toH2(String sql) {
        return sql.replaceAll("(?i)timestamp\\(32\\)", "TIMESTAMP")
                  .replaceAll("(?i)varchar\\(0\\)", "VARCHAR");
    }

    // Rewrites the SQL given to the target, wraps the statements it returns the same way, and
    // reports a primary key violation in QED's words.
    private static Object wrap(final Object target, Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
            (proxy, method, args) -> {
                if (args != null && args.length > 0 && args[0] instanceof String) {
                    args[0] = toH2((String) args[0]);
                }
                try {
                    Object result = method.invoke(target, args);
                    return (result instanceof Statement)
                        ? wrap(result, method.getReturnType()) : result;
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof SQLException
                        && DUPLICATE_KEY_STATE.equals(((SQLException) cause).getSQLState())) {
                        throw new SQLException("primary key constraint violated: "
                            + cause.getMessage(), DUPLICATE_KEY_STATE, cause);
                    }
                    throw cause;
                }
            });
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
