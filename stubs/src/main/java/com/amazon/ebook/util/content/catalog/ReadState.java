// Stands in for the device framework's enum com.amazon.ebook.util.content.catalog.ReadState.
package com.amazon.ebook.util.content.catalog;

/**
 * The read state of a book in the reader's library.
 */
public enum ReadState {
    /** Marked as read by the device itself, e.g. at the end of the book. */
    READ_AUTOMATIC
}
