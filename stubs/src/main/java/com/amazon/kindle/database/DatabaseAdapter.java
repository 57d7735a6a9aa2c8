// Stands in for the device framework's class com.amazon.kindle.database.DatabaseAdapter (over sqlite-jdbc).
package com.amazon.kindle.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * One connection to an SQLite database file.
 */
public class DatabaseAdapter {
    private final String path;
    private Connection connection;

    DatabaseAdapter(String path) {
        this.path = path;
    }

    /**
     * Opens the database file.
     *
     * @param mode the open flags of the device's binding (not used by sqlite-jdbc)
     * @return true if the database is open
     */
    public boolean open(int mode) {
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + path);
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    public boolean isOpen() {
        try {
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    public boolean exists() {
        return new File(path).exists();
    }

    public void close() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            // already gone
        }
        connection = null;
    }

    public Stmt prepare(String sql) throws SQLite.Exception {
        try {
            return new Stmt(connection.prepareStatement(sql));
        } catch (SQLException | RuntimeException e) {
            throw new SQLite.Exception(e);
        }
    }

    public Statement createStatement() {
        return new Statement(connection);
    }
}
