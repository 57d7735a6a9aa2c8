// Stands in for the device framework's class com.amazon.kindle.content.catalog.readstate.model.ContentReadStateException.
package com.amazon.kindle.content.catalog.readstate.model;

/**
 * A read state record that can't be built or stored.
 */
public class ContentReadStateException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public ContentReadStateException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
