// Stands in for the device's SQLite Java binding exception class SQLite.Exception.
package SQLite;

/**
 * An error reported by the SQLite database.
 */
public class Exception extends java.lang.Exception {
    private static final long serialVersionUID = 1L;

    public Exception(String message) {
        super(message);
    }

    public Exception(java.lang.Throwable cause) {
        super(cause);
    }
}
