/*
 * Represents a bookmark as a single point in an audiobook: start and end position return the same
 * stored value, and the type is always BOOKMARK. The constructor rejects a null or empty ASIN and
 * null creation or update dates, while the note may be null and is the only field that can change
 * afterwards. Position is not range-checked, so a negative value is accepted. Equality and hash
 * code cover every field, so two bookmarks are equal only when position, ASIN, note and both dates
 * all match.
 */
package com.amazon.audible.sdk.annotations.domain;

import com.amazon.ebook.pl.util.StringUtils;

import java.util.Date;
import java.util.Objects;

public class AudibleBookmark implements AudibleAnnotation {
    private final String asin;
    private final long position;
    /**
     * The only mutable field, and it takes part in equals and hashCode, so changing it on a
     * bookmark held in a hash-based set or map leaves that entry filed under its old hash.
     */
    private String note;
    private final Date creationDate;
    private final Date lastUpdatedDate;

    public AudibleBookmark(String asin, long positionMs, String note, Date creationDate, Date lastUpdatedDate) {
        if (StringUtils.isNullOrEmpty(asin)) {
            throw new IllegalArgumentException("asin can't be null or empty");
        }

        if (creationDate == null) {
            throw new IllegalArgumentException("creationDate can't be null");
        }

        if (lastUpdatedDate == null) {
            throw new IllegalArgumentException("lastUpdatedDate can't be null");
        }

        this.asin = asin;
        this.position = positionMs;
        this.note = note;
        this.creationDate = creationDate;
        this.lastUpdatedDate = lastUpdatedDate;
    }

    @Override
    public String getAsin() {
        return asin;
    }

    @Override
    public long getStartPosition() {
        return position;
    }

    @Override
    public long getEndPosition() {
        return this.position;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public Date getCreationDate() {
        return creationDate;
    }

    @Override
    public Date getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    @Override
    public AnnotationType getAnnotationType() {
        return AnnotationType.BOOKMARK;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || this.getClass() != o.getClass()) {
            return false;
        } else {
            AudibleBookmark bookmark = (AudibleBookmark)o;
            return Objects.equals(this.position, bookmark.position) && Objects.equals(this.asin, bookmark.asin) && Objects.equals(this.note, bookmark.note) && Objects.equals(this.creationDate, bookmark.creationDate) && Objects.equals(this.lastUpdatedDate, bookmark.lastUpdatedDate);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(asin, position, note, creationDate, lastUpdatedDate);
    }
}
