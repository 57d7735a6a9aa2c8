package com.amazon.audible.sdk.hushpuppy.syncfile;

/**
 * Represents the sync file of an ebook and its companion audiobook, as kept in the sync_relationships table.
 */
public interface ISyncRelationship {

    /**
     * Gets the ebook ASIN.
     *
     * @return the ebook ASIN
     */
    String getAcr();

    /**
     * Gets the ebook format.
     *
     * @return the name of the ebook format
     */
    String getAsin();

    /**
     * Gets the ebook GUID.
     *
     * @return the ebook GUID
     */
    String getEbookAsin();

    /**
     * Gets the audiobook ASIN.
     *
     * @return the audiobook ASIN
     */
    String getSyncAsin();

    /**
     * Gets the audiobook acr.
     *
     * @return the audiobook acr
     */
    String getCustomerId();

    /**
     * Gets the audiobook version.
     *
     * @return the audiobook version
     */
    String getSyncAcr();

    /**
     * Gets the acr of the sync file.
     *
     * @return the acr of the sync file
     */
    String getFileName();
}
