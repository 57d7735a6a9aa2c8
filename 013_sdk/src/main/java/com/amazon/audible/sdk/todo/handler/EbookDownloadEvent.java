/*
 * An immutable value that pairs an ASIN with a content type, with equality and hashing based on
 * both fields.
 */
package com.amazon.audible.sdk.todo.handler;

/**
 * Event object describing an e-book download.
 */
public class EbookDownloadEvent {

    private final String asin;
    private final String contentType;

    public EbookDownloadEvent(String asin, String contentType) {
        this.asin = asin;
        this.contentType = contentType;
    }

    /**
     * @return asin
     */
    public String getAsin() {
        return asin;
    }

    /**
     * @return content type
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Combines the two fields with the usual multiplier of 31 and treats null as 0. Equal events
     * therefore hash alike: two events that both have asin "A" and a null contentType give the
     * same result.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((contentType == null) ? 0 : contentType.hashCode());
        result = prime * result + ((asin == null) ? 0 : asin.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact classes, so a subclass instance is never equal to an EbookDownloadEvent,
        // even when its fields match.
        if (getClass() != obj.getClass()) {
            return false;
        }
        EbookDownloadEvent other = (EbookDownloadEvent) obj;
        if (contentType == null) {
            if (other.contentType != null) {
                return false;
            }
        }
        else if (!contentType.equals(other.contentType)) {
            return false;
        }
        if (asin == null) {
            if (other.asin != null) {
                return false;
            }
        }
        else if (!asin.equals(other.asin)) {
            return false;
        }
        return true;
    }
}
