package com.amazon.audible.sdk.database;

import com.amazon.kindle.database.Stmt;

/**
 * Used to bind Java type safe objects to SQLite for running a query.
 * Sets arguments into the database statement with strict typing, converting from a variadic list of Object arguments to the strict
 * String/Long/byte array binding types.
 */
public class StmtArgumentBinder {

    /**
     * Sets arguments to the statement
     *
     * @param statement An object provided by the Connection or DatabaseAdapter
     * @param args array of values to bind
     * @throws SQLite.Exception
     */
    public static void bindArguments(Stmt statement, Object... args) throws SQLite.Exception {
        // A null array binds nothing.
        if (args == null) return;
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            // Array position 0 binds the first "?".
            int argIndex = i + 1; // SQLite indices start at 1
            if (arg == null) {
                statement.bind(argIndex, (String)null); // due to ambiguity between bind(int, long) and bind(int, String) we set the type to null
            } else if (arg instanceof String) {
                statement.bind(argIndex, (String) arg);
            } else if (arg instanceof Number) {
                // Every Number is bound as a long: an Integer is widened, and a Double of 2.7 is
                // truncated to 2.
                statement.bind(argIndex, ((Number)arg).longValue());
            } else if (arg instanceof byte[]) {
                statement.bind(argIndex, (byte[]) arg);
            } else {
                // Any other type, such as a Boolean, is rejected before the statement is stepped.
                throw new IllegalArgumentException("Only Strings, Longs or byte arrays are supported by com.amazon.kindle.restricted.database#Stmt");
            }
        }
    }
}
