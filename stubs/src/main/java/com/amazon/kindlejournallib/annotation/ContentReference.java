// Stands in for the device's journal library class com.amazon.kindlejournallib.annotation.ContentReference.
package com.amazon.kindlejournallib.annotation;

/**
 * The content an annotation belongs to: its ASIN, provider, revision, format and version.
 */
public class ContentReference {
    /**
     * The formats of Audible content.
     */
    public enum Format {
        AA, AAX_22, AAX_22_32, AAX_44, AAX_44_64;

        /**
         * @return the format of that name, or null for a name the journal does not know
         */
        public static Format fromString(String name) {
            for (Format format : values()) {
                if (format.name().equals(name)) {
                    return format;
                }
            }
            return null;
        }
    }

    private final String asin;
    private final String providerId;
    private final String revision;
    private final Format format;
    private final int version;

    public ContentReference(String asin, String providerId, String revision, Format format, int version) {
        this.asin = asin;
        this.providerId = providerId;
        this.revision = revision;
        this.format = format;
        this.version = version;
    }

    public String getAsin() {
        return asin;
    }

    @Override
    public String toString() {
        return asin + " (" + providerId + " " + format + " version " + version + " revision " + revision + ")";
    }
}
