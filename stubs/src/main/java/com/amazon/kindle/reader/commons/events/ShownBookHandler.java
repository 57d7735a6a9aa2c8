// Stands in for the reader's interface com.amazon.kindle.reader.commons.events.ShownBookHandler.
package com.amazon.kindle.reader.commons.events;

/**
 * Hears the reader show an open book on the screen.
 *
 * @param <T> the reader's book type
 */
public interface ShownBookHandler<T> {

    /**
     * Called when the open book is shown.
     */
    void onBookShown(T book);

    /**
     * @return the handler's priority: the reader calls the handlers of higher priority first
     */
    int getPriority();

    /**
     * @return how often, in ms, the handler wants to be called again while the book is shown; 0 for only when
     *         it is shown (this reader calls each handler once)
     */
    long getRefreshInterval();
}
