package com.amazon.audible.sdk.hushpuppy.domain.relationship;

import java.io.Serializable;

/**
 * Defines the relationship between an audiobook and an eBook
 *
 */
public final class Relationship implements IRelationship, Serializable {

    /**
     * Used to get a Sync file's name. File acr plus this suffix will equal file name.
     */
    private static final String SYNC_SUFFIX = ".sync";

    /**
     * All fields are final and set only in the constructor, so an instance never changes after it
     * is built. Any reference field may be null.
     */
    private final ICompanion ebookCompanion;  // Companion information

    private final ICompanion audioCompanion;  // Companion information

    private final String amznAudiobookAsin;   // Amzn book's Asin owned by the user

    private final String syncFileAcr;        // Sync file's acr

    private final boolean ownAudiobookCompanion; // whether or not this audio book is owned by the user

    private final long timeLastFetchedMillis; // Time last fetched in unix epoch

    /**
     * Constructs a relationship object with the provided eBook, audiobook, AMZN asin and filename.
     *
     * @param aEbookCompanion  The eBook companion is the asin + acr of the eBook
     *
     * @param aAudioCompanion  The audio companion is the asin + acr of the audiobook
     *
     * @param aAmznAudiobookAsin  The Amazon store audiobook asin for which the user has a license.
     *
     * @param aSyncFileAcr      The acr of the sync file if any
     *
     * @param aOwnAudiobookCompanion True if this is an owned audiobook.
     *                               False, otherwise.
     *
     * @param aTimeFetchedMillsEpoch The time we last fetched this relationship from CM in unix epoch
     */
    public Relationship(final ICompanion aEbookCompanion, final ICompanion aAudioCompanion,
                        final String aAmznAudiobookAsin, final String aSyncFileAcr,
                        final boolean aOwnAudiobookCompanion,
                        final long aTimeFetchedMillsEpoch) {
        ebookCompanion = aEbookCompanion;
        audioCompanion = aAudioCompanion;
        amznAudiobookAsin = aAmznAudiobookAsin;
        syncFileAcr = aSyncFileAcr;
        ownAudiobookCompanion = aOwnAudiobookCompanion;
        timeLastFetchedMillis = aTimeFetchedMillsEpoch;
    }

    @Override
    public long getTimeLastFetchedMillis() {
        return timeLastFetchedMillis;
    }

    /**
     * {@inheritDoc}
     */
    public ICompanion getEbookCompanion() {
        return ebookCompanion;
    }

    /**
     * {@inheritDoc}
     */
    public ICompanion getAudioCompanion() {
        return audioCompanion;
    }

    /**
     * {@inheritDoc}
     */
    public String getAmznAudiobookAsin() {
        return amznAudiobookAsin;
    }

    /**
     * {@inheritDoc}
     */
    public String getSyncFileAcr() {
        return syncFileAcr;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isOwnAudiobookCompanion() {
        return ownAudiobookCompanion;
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasAudioCompanion() {
        // An audio companion with an empty ASIN counts as absent, because Companion stores a
        // missing ASIN as "".
        return audioCompanion != null && audioCompanion.hasAsin();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isOwnedAudiobook() {
        // Both ownership checks require an audio companion, so with none, isOwnedAudiobook and
        // isNotOwnedAudiobook both return false.
        return hasAudioCompanion() && ownAudiobookCompanion;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isNotOwnedAudiobook() {
        return hasAudioCompanion() && !ownAudiobookCompanion;
    }

    /**
     * {@inheritDoc}
     */
    public String getSyncFileName() {
        // Returns "" when either companion is null. An owned audiobook uses the sync file ACR.
        // Otherwise the name is built from the two companions: eBook ACR "E1" and audio ASIN "A1"
        // give "E1-A1.sync".
        if (audioCompanion == null || ebookCompanion == null) {
            return "";
        }
        String name = isOwnedAudiobook() ?
                getSyncFileAcr() : getEbookCompanion().getAcr() + '-' + getAudioCompanion().getASIN();
        return name + SYNC_SUFFIX;
    }

    /**
     * Unlike equals, this ignores timeLastFetchedMillis and accepts any IRelationship, so the same
     * mapping fetched at different times still matches.
     */
    public boolean isSameAs(final IRelationship aRelationship) {
        if (this == aRelationship) {
            return true;
        }
        if (aRelationship == null) {
            return false;
        }
        if (audioCompanion != null ? !audioCompanion.equals(aRelationship.getAudioCompanion())
                                 : aRelationship.getAudioCompanion() != null) {
            return false;
        }
        // Ownership is compared through isNotOwnedAudiobook. When there is no audio companion with
        // an ASIN, this is false on both sides, so differing ownership flags still match.
        if (isNotOwnedAudiobook() != aRelationship.isNotOwnedAudiobook()) {
            return false;
        }
        if (amznAudiobookAsin != null ? !amznAudiobookAsin.equals(aRelationship.getAmznAudiobookAsin())
                                 : aRelationship.getAmznAudiobookAsin() != null) {
            return false;
        }
        if (ebookCompanion != null ? !ebookCompanion.equals(aRelationship.getEbookCompanion())
                                 : aRelationship.getEbookCompanion() != null) {
            return false;
        }
        if (syncFileAcr != null ? !syncFileAcr.equals(aRelationship.getSyncFileAcr())
                              : aRelationship.getSyncFileAcr() != null) {
            return false;
        }

        return true;
    }

    /**
     * Requires the exact same class and every field to match, including the fetch time. Use
     * isSameAs to compare only the mapping content.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final Relationship that = (Relationship) obj;
        if (ownAudiobookCompanion != that.ownAudiobookCompanion) {
            return false;
        }
        if (timeLastFetchedMillis != that.timeLastFetchedMillis) {
            return false;
        }
        if (audioCompanion != null ? !audioCompanion.equals(that.audioCompanion) : that.audioCompanion != null) {
            return false;
        }
        if (amznAudiobookAsin != null ? !amznAudiobookAsin.equals(that.amznAudiobookAsin)
                                  : that.amznAudiobookAsin != null) {
            return false;
        }
        if (ebookCompanion != null ? !ebookCompanion.equals(that.ebookCompanion)
                                   : that.ebookCompanion != null) {
            return false;
        }
        if (syncFileAcr != null ? !syncFileAcr.equals(that.syncFileAcr) : that.syncFileAcr != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = ebookCompanion != null ? ebookCompanion.hashCode() : 0;
        result = 31 * result + (audioCompanion != null ? audioCompanion.hashCode() : 0);
        result = 31 * result + (amznAudiobookAsin != null ? amznAudiobookAsin.hashCode() : 0);
        result = 31 * result + (syncFileAcr != null ? syncFileAcr.hashCode() : 0);
        result = 31 * result + (ownAudiobookCompanion ? 1 : 0);
        // Folds the 64-bit time into 32 bits by XOR-ing its upper and lower halves, the same way
        // Long.hashCode does.
        result = 31 * result + (int) (timeLastFetchedMillis ^ (timeLastFetchedMillis >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Relationship{" + "eBook=" + ebookCompanion + ", audioBook=" + audioCompanion + ", amznAudiobookAsin="
                + amznAudiobookAsin + ", syncFileACR=" + syncFileAcr + ", ownAudiobookCompanion="
                + ownAudiobookCompanion + ", timeLastFetchedMillsEpoch=" + timeLastFetchedMillis + '}';
    }
}
