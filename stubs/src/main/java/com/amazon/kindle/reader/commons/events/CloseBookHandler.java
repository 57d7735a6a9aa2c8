// Stands in for the reader's interface com.amazon.kindle.reader.commons.events.CloseBookHandler.
package com.amazon.kindle.reader.commons.events;

/**
 * Hears the reader close a book.
 *
 * @param <T> the reader's book type
 */
public interface CloseBookHandler<T> {

    /**
     * Called when the reader closes a book.
     *
     * @param book the book
     * @param foreground whether the book was on the screen
     */
    void onBookClosed(T book, boolean foreground);

    /**
     * @return the handler's priority: the reader calls the handlers of higher priority first
     */
    int getPriority();
}
