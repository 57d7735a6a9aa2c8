// Stands in for the reader's class com.amazon.kindle.reader.commons.events.ReaderNavigationEvent.
package com.amazon.kindle.reader.commons.events;

/**
 * A move of the reader to another page of a book.
 *
 * @param <T> the reader's book type
 */
public class ReaderNavigationEvent<T> {

    /**
     * How the reader moved.
     */
    public enum EventType {
        NEXT_PAGE, PREVIOUS_PAGE, JUMP_PAGE
    }

    private final EventType eventType;
    private final T source;

    public ReaderNavigationEvent(EventType eventType, T source) {
        this.eventType = eventType;
        this.source = source;
    }

    public EventType getEventType() {
        return eventType;
    }

    /**
     * @return the book whose page changed
     */
    public T getSource() {
        return source;
    }
}
