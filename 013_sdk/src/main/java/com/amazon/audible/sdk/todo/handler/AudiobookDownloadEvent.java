package com.amazon.audible.sdk.todo.handler;

/**
 * Event published when an audiobook download completes. This also carries the companion ebook information
 */
public class AudiobookDownloadEvent {
    /** The ASIN of the downloaded audiobook */
    private final String audiobookAsin;

    /** The ASIN of the audiobook's companion ebook */
    private final String ebookAsin;

    /**
     * Constructs an AudiobookDownloadEvent.
     *
     * @param audiobookAsin ASIN of the downloaded audiobook
     * @param ebookAsin ASIN of the audiobook's companion ebook
     */
    public AudiobookDownloadEvent(final String audiobookAsin, final String ebookAsin) {
        this.audiobookAsin = audiobookAsin;
        this.ebookAsin = ebookAsin;
    }

    /**
     * @return the audiobookAsin
     */
    public String getAudiobookAsin() {
        return audiobookAsin;
    }

    /**
     * @return the ebookAsin
     */
    public String getEbookAsin() {
        return ebookAsin;
    }

    @Override
    public int hashCode() {
        // Both ASINs feed the hash in the same fields equals compares, with null counting as 0, so
        // equal events hash alike. Example: with both ASINs null, the result is 31 * (31 * 1 + 0)
        // + 0 = 961.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((ebookAsin == null) ? 0 : ebookAsin.hashCode());
        result = (prime * result) + ((audiobookAsin == null) ? 0 : audiobookAsin.hashCode());

        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing classes exactly means a subclass instance never equals a base instance, which
        // keeps equals symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }

        AudiobookDownloadEvent other = (AudiobookDownloadEvent) obj;
        if (ebookAsin == null) {
            if (other.ebookAsin != null) {
                return false;
            }
        } else if (!ebookAsin.equals(other.ebookAsin)) {
            return false;
        }
        if (audiobookAsin == null) {
            if (other.audiobookAsin != null) {
                return false;
            }
        } else if (!audiobookAsin.equals(other.audiobookAsin)) {
            return false;
        }

        return true;
    }

}
