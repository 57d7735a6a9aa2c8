// Stands in for the device framework's class com.amazon.kindle.booklet.BookletException.
package com.amazon.kindle.booklet;

/**
 * A booklet (an app of the device) could not be launched.
 */
public class BookletException extends Exception {
    private static final long serialVersionUID = 1L;

    public BookletException(String message) {
        super(message);
    }
}
