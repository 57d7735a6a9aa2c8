// Stands in for the reader's interface com.amazon.kindle.reader.commons.events.NavigationHandler.
package com.amazon.kindle.reader.commons.events;

/**
 * Hears the reader turn the pages of the open book.
 *
 * @param <T> the reader's book type
 */
public interface NavigationHandler<T> {

    /**
     * Called after the reader moved to another page.
     */
    void onNavigation(ReaderNavigationEvent<T> event);
}
