package com.amazon.audible.sdk.database;

/**
 * This is an exception class to wrap the SQLite.Exception class. Used to handle database operation failures in
 * database classes.
 */
public class DatabaseException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor for DatabaseException
     *
     * @param e
     *            Throwable object
     */
    public DatabaseException(final Throwable e) {
        // Carries only the cause, so the message is taken from the cause's toString().
        super(e);
    }
}
