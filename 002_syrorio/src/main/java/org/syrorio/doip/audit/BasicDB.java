package org.syrorio.doip.audit;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * JDBC base of the audit tables: a connection from driver class, URL, user and password.
 */
public abstract class BasicDB {
    private final String url;
    private final String user;
    private final String password;

    public BasicDB(String driverClass, String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
        try {
            // Registers the JDBC driver; a missing class is only printed and construction goes on.
            Class.forName(driverClass);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a new connection on every call; the caller must close it.
     */
    Connection getConn() throws SQLException {
        return DriverManager.getConnection(url, user, password);
    }

    /**
     * Quotes a table name as an SQL identifier, doubling any backquote in it.
     */
    String formatTableName(String tableName) {
        // For example a`b becomes `a``b`, so the name cannot end the quoting early.
        return "`" + tableName.replace("`", "``") + "`";
    }
}
