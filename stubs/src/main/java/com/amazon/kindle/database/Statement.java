// Stands in for the device framework's class com.amazon.kindle.database.Statement (over sqlite-jdbc).
package com.amazon.kindle.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs plain SQL commands, one by one or as a batch.
 */
public class Statement {
    private final Connection connection;
    private final List<String> batch = new ArrayList<>();

    Statement(Connection connection) {
        this.connection = connection;
    }

    public void addBatch(String sql) {
        batch.add(sql);
    }

    public void executeBatch() throws SQLite.Exception {
        for (String sql : batch) {
            executeUpdate(sql);
        }
    }

    public void clearBatch() {
        batch.clear();
    }

    public int executeUpdate(String sql) throws SQLite.Exception {
        try (java.sql.Statement statement = connection.createStatement()) {
            return statement.executeUpdate(sql);
        } catch (SQLException e) {
            throw new SQLite.Exception(e);
        }
    }

    public void close() {
        batch.clear();
    }
}
