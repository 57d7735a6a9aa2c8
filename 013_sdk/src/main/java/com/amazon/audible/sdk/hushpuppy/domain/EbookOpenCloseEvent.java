package com.amazon.audible.sdk.hushpuppy.domain;

import com.amazon.kindle.reader.commons.interfaces.IBook;

/**
 *
 * As the name suggests, this class is used for broadcasting event signifying ebook open or close operation.
 */
public class EbookOpenCloseEvent {

    public enum EventType {
        EBOOK_OPENED, EBOOK_CLOSED;
    }

    private final boolean opened;
    private final IBook book;

    public EbookOpenCloseEvent(final boolean opened, final IBook book) {
        this.opened = opened;
        this.book = book;
    }

    /**
     * Derived from the boolean, so only these two values are ever returned. true gives
     * EBOOK_OPENED.
     */
    public EventType getEventType() {
        if (opened) {
            return EventType.EBOOK_OPENED;
        }
        return EventType.EBOOK_CLOSED;
    }

    /**
     * The book is stored as given and never checked for null.
     */
    public IBook getBook() {
        return this.book;
    }
}
