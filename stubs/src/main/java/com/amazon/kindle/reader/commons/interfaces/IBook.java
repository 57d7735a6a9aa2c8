// Stands in for the reader's interface com.amazon.kindle.reader.commons.interfaces.IBook.
package com.amazon.kindle.reader.commons.interfaces;

/**
 * A book that the reader opens: its metadata and its file format (here a plain class that the reader fills).
 */
public class IBook {

    /**
     * The formats of the reader's book files.
     */
    public enum BookType {
        MOBI7, MOBI8, YJ, TOPAZ
    }

    private final IBookMetadata metadata;
    private final BookType bookType;

    public IBook(IBookMetadata metadata, BookType bookType) {
        this.metadata = metadata;
        this.bookType = bookType;
    }

    public IBookMetadata getBookMetadata() {
        return metadata;
    }

    public BookType getBookType() {
        return bookType;
    }
}
