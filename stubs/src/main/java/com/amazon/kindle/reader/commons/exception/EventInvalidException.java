// Stands in for the reader's class com.amazon.kindle.reader.commons.exception.EventInvalidException.
package com.amazon.kindle.reader.commons.exception;

/**
 * A handler can't act on a reader event.
 */
public class EventInvalidException extends Exception {
    private static final long serialVersionUID = 1L;

    public EventInvalidException(String message) {
        super(message);
    }
}
