/*
 * Holds an LPH for one audiobook, either LOCAL_LPH or REMOTE_LPH; the constructor rejects any
 * other type, a null type, a null or empty ASIN and a null creation date. Like a bookmark it is a
 * single point, so start and end positions match, and it keeps no separate update date:
 * getLastUpdatedDate returns the creation date. Note, version and synced state are set after
 * construction, which is how the repository rebuilds an LPH from a stored row.
 */
package com.amazon.audible.sdk.annotations.domain;

import com.amazon.ebook.pl.util.StringUtils;

import java.util.Date;
import java.util.Objects;

public class AudibleLPH implements AudibleAnnotation {
    private final String asin;
    private final long position; //in ms
    private final Date creationDate;
    private final AnnotationType lphType;
    /**
     * Three states: null means the sync state is unknown, which the four-argument constructor
     * gives; the repository's saveLph then keeps the stored state instead of writing it as
     * unsynced.
     */
    private Boolean synced;
    private String note;
    /**
     * Stays 0 until setVersion is called.
     */
    private long version;

    public AudibleLPH(String asin, long positionMs, Date creationDate, Boolean synced, AnnotationType lphType) {
        if (StringUtils.isNullOrEmpty(asin)) {
            throw new IllegalArgumentException("asin can't be null or empty");
        }

        if (creationDate == null) {
            throw new IllegalArgumentException("creationDate can't be null");
        }

        if (lphType == null) {
            throw new IllegalArgumentException("lphType can't be null");
        }

        if (!(lphType.equals(AnnotationType.LOCAL_LPH) || lphType.equals(AnnotationType.REMOTE_LPH)) ) {
            throw new IllegalArgumentException("Allowed annotation types: LOCAL_LPH or REMOTE_LPH");
        }

        this.position = positionMs;
        this.creationDate = creationDate;
        this.asin = asin;
        this.synced = synced;
        this.lphType = lphType;
    }

    public AudibleLPH(String asin, long positionMs, Date creationDate, AnnotationType lphType) {
        this(asin, positionMs, creationDate, null, lphType);
    }

    @Override
    public long getStartPosition() {
        return position;
    }

    @Override
    public String getAsin() {
        return asin;
    }

    @Override
    public long getEndPosition() {
        return position;
    }

    @Override
    public Date getCreationDate() {
        return creationDate;
    }

    @Override
    public Date getLastUpdatedDate() {
        return creationDate;
    }

    @Override
    public AnnotationType getAnnotationType() {
        return lphType;
    }

    public Boolean getSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = new Boolean(synced);
    }

    public String getNote() {
        return note;
    }

    public long getVersion() {
        return version;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || this.getClass() != o.getClass()) {
            return false;
        } else {
            AudibleLPH lph = (AudibleLPH)o;
            // Synced is left out of equality and hashing, so two LPHs that differ only in sync
            // state compare equal.
            return Objects.equals(this.position, lph.position) && Objects.equals(this.asin, lph.asin) && Objects.equals(this.creationDate, lph.creationDate) && Objects.equals(this.note, lph.note) && Objects.equals(this.version, lph.version) && Objects.equals(this.lphType, lph.lphType);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(asin, position, creationDate, note, version, lphType);
    }
}
