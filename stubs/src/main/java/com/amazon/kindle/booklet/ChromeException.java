// Stands in for the device framework's class com.amazon.kindle.booklet.ChromeException.
package com.amazon.kindle.booklet;

/**
 * The reader's chrome (header bar) could not do what was asked.
 */
public class ChromeException extends Exception {
    private static final long serialVersionUID = 1L;

    public ChromeException(String message) {
        super(message);
    }
}
