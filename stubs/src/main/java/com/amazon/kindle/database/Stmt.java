// Stands in for the device framework's class com.amazon.kindle.database.Stmt (over sqlite-jdbc).
package com.amazon.kindle.database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A compiled SQL statement: bind arguments (from 1), step through the rows, read columns (from 0).
 */
public class Stmt {
    private final PreparedStatement statement;
    private ResultSet rows;
    private boolean executed;

    Stmt(PreparedStatement statement) {
        this.statement = statement;
    }

    public void bind(int index, String value) throws SQLite.Exception {
        try {
            statement.setString(index, value);
        } catch (SQLException e) {
            throw new SQLite.Exception(e);
        }
    }

    public void bind(int index, long value) throws SQLite.Exception {
        try {
            statement.setLong(index, value);
        } catch (SQLException e) {
            throw new SQLite.Exception(e);
        }
    }

    public void bind(int index, byte[] value) throws SQLite.Exception {
        try {
            statement.setBytes(index, value);
        } catch (SQLException e) {
            throw new SQLite.Exception(e);
        }
    }

    /**
     * Runs the statement on the first call; each call then moves to the next row.
     *
     * @return true while a row is there to read
     */
    public boolean step() throws SQLite.Exception {
        try {
            if (!executed) {
                executed = true;
                if (statement.execute()) {
                    rows = statement.getResultSet();
                }
            }
            return rows != null && rows.next();
        } catch (SQLException e) {
            throw new SQLite.Exception(e);
        }
    }

    /**
     * @return the value of the column (from 0) of the current row: Long for integers, String, byte[] or Double
     */
    public Object column(int index) throws SQLite.Exception {
        try {
            Object value = rows.getObject(index + 1);
            return value instanceof Integer ? Long.valueOf(((Integer) value).longValue()) : value;
        } catch (SQLException e) {
            throw new SQLite.Exception(e);
        }
    }

    /**
     * Makes the statement ready to run again, keeping its bound arguments.
     */
    public void reset() throws SQLite.Exception {
        try {
            if (rows != null) {
                rows.close();
            }
        } catch (SQLException e) {
            throw new SQLite.Exception(e);
        }
        rows = null;
        executed = false;
    }

    public void close() throws SQLite.Exception {
        try {
            statement.close();
        } catch (SQLException e) {
            throw new SQLite.Exception(e);
        }
    }
}
