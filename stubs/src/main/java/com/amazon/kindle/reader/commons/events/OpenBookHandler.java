// Stands in for the reader's interface com.amazon.kindle.reader.commons.events.OpenBookHandler.
package com.amazon.kindle.reader.commons.events;

import com.amazon.kindle.reader.commons.exception.EventInvalidException;

/**
 * Hears the reader open a book.
 *
 * @param <T> the reader's book type
 */
public interface OpenBookHandler<T> {

    /**
     * Called when the reader opens a book.
     *
     * @param book the book
     * @param foreground whether the book opens on the screen
     * @throws EventInvalidException if the handler can't act on the event
     */
    void onBookOpened(T book, boolean foreground) throws EventInvalidException;

    /**
     * @return the handler's priority: the reader calls the handlers of higher priority first
     */
    int getPriority();
}
