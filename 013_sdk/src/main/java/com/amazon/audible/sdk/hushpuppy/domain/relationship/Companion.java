/*
 * Companion is an immutable value holding a book's ASIN, ACR, CM version and file format. The
 * constructor runs ASIN and ACR through the isNullOrEmpty check and falls back to an empty string,
 * but keeps version and format as given, so they may be null. equals and hashCode use the same
 * four fields, so equal companions hash alike in maps and sets.
 */
package com.amazon.audible.sdk.hushpuppy.domain.relationship;

import com.amazon.ebook.pl.util.StringUtils;

import java.io.Serializable;

/**
 * A simple wrapper class for a book's unique identifier.
 *
 */
public final class Companion implements ICompanion, Serializable {

    private final String asin;  // Audible unique identifier

    private final String acr;   // Cross platform unique identifier

    private final String version;

    private final String format; // Book's file format

    /**
     * Creates a companion object.
     *
     * @param aASIN Unique Audible Identifier
     * @param aACR  Unique cross-platform identifier
     * @param aVersion Companion's CM version when fetched from CM
     * @param aFormat Companion's file format
     *
     */
    public Companion(final String aASIN, final String aACR, final String aVersion, final String aFormat) {
        // The fallback lets equals, hashCode and hasAsin treat a missing identifier and an empty
        // one the same way.
        asin = StringUtils.isNullOrEmpty(aASIN) ? "" : aASIN;
        acr = StringUtils.isNullOrEmpty(aACR) ? "" : aACR;
        version = aVersion;
        format = aFormat;
    }

    /**
     * {@inheritDoc}
     */
    public String getASIN() {
        return this.asin;
    }

    /**
     * {@inheritDoc}
     */
    public String getAcr() {
        return this.acr;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getFormat() {
        return format;
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasAsin() {
        // This uses the getter, so it sees the value the constructor normalized.
        return !StringUtils.isNullOrEmpty(getASIN());
    }

    @Override
    public int hashCode() {
        // The hash folds the fields in the order asin, acr, version, format as ((h(asin)*31 +
        // h(acr))*31 + h(version))*31 + h(format). A field that is absent adds 0.
        int result = (!StringUtils.isNullOrEmpty(asin) ? asin.hashCode() : 0);
        result = 31 * result + (!StringUtils.isNullOrEmpty(acr) ? acr.hashCode() : 0);
        result = 31 * result + (version != null ? version.hashCode() : 0);
        result = 31 * result + (format != null ? format.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Companion)) {
            return false;
        }
        final Companion cmp = (Companion) obj;

        // Equality checks ACR, then ASIN, then format, then version. Two companions whose
        // identifier is missing or empty match on that field. Because the class is final, the
        // instanceof test cannot mix in subclasses.
        if (!StringUtils.isNullOrEmpty(acr)) {
            if (!acr.equals(cmp.acr)) {
                return false;
            }
        } else if (!StringUtils.isNullOrEmpty(cmp.acr)) {
            return false;
        }

        if (!StringUtils.isNullOrEmpty(asin)) {
            if (!asin.equals(cmp.asin)) {
                return false;
            }
        } else if (!StringUtils.isNullOrEmpty(cmp.asin)) {
            return false;
        }

        if (format != null ? !format.equals(cmp.format) : cmp.format != null) {
            return false;
        }

        if (version != null ? !version.equals(cmp.version) : cmp.version != null) {
            return false;
        }

        return true;
    }

    public String toString() {
        // Only version and format are wrapped in single quotes.
        return "Companion{" + "asin=" + asin + ", acr=" + acr + ", version='" + version + '\'' + ", format='"
                + format + '\'' + '}';
    }

}
