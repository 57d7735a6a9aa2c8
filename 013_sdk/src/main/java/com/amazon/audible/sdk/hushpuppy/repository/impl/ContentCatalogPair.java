/*
 * Immutable value that pairs one ebook ASIN with one audiobook ASIN; it is compared and hashed on
 * both fields, and nulls are allowed.
 */
package com.amazon.audible.sdk.hushpuppy.repository.impl;

public class ContentCatalogPair {

    private final String ebookAsin;
    private final String audioBookAsin;

    /**
     * Either ASIN may be null; nothing here checks them.
     */
    public ContentCatalogPair(final String ebookAsin, final String audioBookAsin) {
        this.ebookAsin = ebookAsin;
        this.audioBookAsin = audioBookAsin;
    }

    public String getEbookAsin() {
        return ebookAsin;
    }

    public String getAudioBookAsin() {
        return audioBookAsin;
    }

    @Override
    public String toString() {
        return "ContentCatalogPair [eBookAsin=" + ebookAsin + ", audioBookAsin=" + audioBookAsin + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The audiobook ASIN is hashed before the ebook ASIN, so pairs with the two strings
        // swapped usually hash differently, and equals also treats them as unequal.
        result = prime * result + ((audioBookAsin == null) ? 0 : audioBookAsin.hashCode());
        result = prime * result + ((ebookAsin == null) ? 0 : ebookAsin.hashCode());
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
        // Requires the exact runtime class, so a subclass instance never equals a
        // ContentCatalogPair even when its ASINs match.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ContentCatalogPair other = (ContentCatalogPair) obj;
        if (audioBookAsin == null) {
            if (other.audioBookAsin != null) {
                return false;
            }
        }
        else if (!audioBookAsin.equals(other.audioBookAsin)) {
            return false;
        }
        if (ebookAsin == null) {
            if (other.ebookAsin != null) {
                return false;
            }
        }
        else if (!ebookAsin.equals(other.ebookAsin)) {
            return false;
        }
        return true;
    }
}
