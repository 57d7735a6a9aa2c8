// Stands in for Audible's read-along sync library class com.audible.hushpuppy.sync.SyncIntegration.
package com.audible.hushpuppy.sync;

/**
 * Where the sync library meets the application that uses it: the application sets a delegate that gives the
 * library its loggers and hears of the library's failures.
 */
public final class SyncIntegration {

    /**
     * A logger of the sync library.
     */
    public interface ILogger {
        void trace(String message);

        void debug(String message);

        void info(String message);

        void warn(String message);

        void warn(String message, Throwable t);

        void error(String message);

        void error(String message, Throwable t);
    }

    /**
     * What the application provides to the sync library.
     */
    public interface IDelegate {
        /**
         * Creates the logger for a class of the sync library.
         */
        ILogger createLogger(Class clz);

        /**
         * Called when the sync library fails to do its work, e.g. to read a sync file.
         */
        void reportIntegrationFailure();
    }

    private static volatile IDelegate delegate;

    private SyncIntegration() {
    }

    /**
     * Sets the delegate that the sync library uses from now on.
     *
     * @param newDelegate the delegate
     */
    public static void setDelegate(final IDelegate newDelegate) {
        delegate = newDelegate;
    }

    /**
     * Returns the delegate's logger for the class, or null while no delegate is set.
     */
    static ILogger getLogger(final Class clz) {
        final IDelegate current = delegate;
        return current == null ? null : current.createLogger(clz);
    }

    /**
     * Tells the delegate, if one is set, that the sync library failed.
     */
    static void reportFailure() {
        final IDelegate current = delegate;
        if (current != null) {
            current.reportIntegrationFailure();
        }
    }
}
