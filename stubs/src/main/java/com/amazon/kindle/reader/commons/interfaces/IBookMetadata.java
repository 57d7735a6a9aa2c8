// Stands in for the reader's interface com.amazon.kindle.reader.commons.interfaces.IBookMetadata.
package com.amazon.kindle.reader.commons.interfaces;

/**
 * What the reader knows of an open book: its ASIN, its GUID (the id inside its file), its kind, and whether it
 * is a sample (here a plain class that the reader fills).
 */
public class IBookMetadata {

    /**
     * The kinds of content the reader opens.
     */
    public enum ContentType {
        BOOK_TYPE_EBOOK(1);

        private final int type;

        ContentType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    private final String asin;
    private final String guid;
    private final ContentType contentType;
    private final boolean sample;

    public IBookMetadata(String asin, String guid, ContentType contentType, boolean sample) {
        this.asin = asin;
        this.guid = guid;
        this.contentType = contentType;
        this.sample = sample;
    }

    public String getASIN() {
        return asin;
    }

    public String getGUID() {
        return guid;
    }

    /**
     * @return the {@link ContentType#getType()} of the book's kind
     */
    public int getContentType() {
        return contentType.getType();
    }

    public boolean isSample() {
        return sample;
    }
}
