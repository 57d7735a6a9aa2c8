// Stands in for the device framework's class com.amazon.kindle.database.ConnectionManager (over sqlite-jdbc).
package com.amazon.kindle.database;

/**
 * Hands out database adapters by file path.
 */
public final class ConnectionManager {
    private ConnectionManager() {
    }

    public static DatabaseAdapter getDatabaseAdapter(String path) {
        return new DatabaseAdapter(path);
    }
}
