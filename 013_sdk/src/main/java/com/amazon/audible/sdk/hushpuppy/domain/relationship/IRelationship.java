package com.amazon.audible.sdk.hushpuppy.domain.relationship;

/**
 * Represents the relationship between an eBook and an audiobook. This relationship is
 * externally managed by the CM (Companion Mapping) backend service.
 *
 */
public interface IRelationship {
    /**
     * Gets the eCompanion book.
     *
     * @return The eCompanion book.
     */
    ICompanion getEbookCompanion();

    /**
     * Gets the Audiobook companion.
     *
     * @return The companion audiobook.
     */
    ICompanion getAudioCompanion();

    /**
     * Gets the audiobook ASIN if the user owns a book with the ASIN from the Amazon store.
     *
     * @return The owned audiobook ASIN from the Amazon store.
     */
    String getAmznAudiobookAsin();

    /**
     * Gets the current time fetched from CM in millis since unix epoch.
     *
     * @return The time fetched in millis since unix epoch
     */
    long getTimeLastFetchedMillis();

    /**
     * Returns true if this is a relationship is an Owned Audiobook and matches an eBook
     * companion.
     * @return True if this is a relationship is an Owned Audiobook and matches an eBook
     * companion. False otherwise.
     */
    boolean isOwnAudiobookCompanion();

    /**
     * Gets the acr of the sync file for this relationship.
     *
     * @return The acr of the sync file for this relationship.
     */
    String getSyncFileAcr();

    /**
     * Compares this relationship with another for equality.
     *
     * @param relationship The relationship to compare.
     * @return True if they are the same relationship.
     */
    boolean isSameAs(IRelationship relationship);

    /**
     * Checks if this Relationship object has an audio companion.
     * @return true if the Relationship has an audio companion; false otherwise.
     */
    boolean hasAudioCompanion();

    /**
     * Checks if this companion object contains an owned audiobook.
     * @return true if this relationship object is for an owned audiobook; false otherwise.
     */
    boolean isOwnedAudiobook();

    /**
     * Check if this Relationship object is for a companion audiobook that is not owned by the user.
     * @return true if this relationship is not for an audiobook and one that is not owned.
     */
    boolean isNotOwnedAudiobook();

    /**
     * Gets the sync file name of this Relationship's sync file.
     * @return the sync file name
     */
    String getSyncFileName();
}
