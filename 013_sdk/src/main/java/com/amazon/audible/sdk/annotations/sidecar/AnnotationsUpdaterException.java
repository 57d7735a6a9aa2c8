/*
 * Checked exception type for annotation-update failures. It can carry a message, a cause, or both,
 * so a caller can keep the underlying failure.
 */
package com.amazon.audible.sdk.annotations.sidecar;

/**
 * Exception thrown by the annotations updater.
 */
public class AnnotationsUpdaterException extends Exception {

    private static final long serialVersionUID = 1L;

    public AnnotationsUpdaterException(final Throwable cause) {
        super(cause);
    }

    public AnnotationsUpdaterException(final String message) {
        super(message);
    }

    public AnnotationsUpdaterException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
