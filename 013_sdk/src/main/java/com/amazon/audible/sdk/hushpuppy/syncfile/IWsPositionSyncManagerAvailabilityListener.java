package com.amazon.audible.sdk.hushpuppy.syncfile;

/**
 * Hears when the WhisperSync position sync manager of an ebook becomes available, or when its sync file
 * download fails.
 */
public interface IWsPositionSyncManagerAvailabilityListener {

    /**
     * Called when the sync file of the ebook has been downloaded.
     *
     * @param ebookAsin
     *            the ebook ASIN
     * @param manager
     *            the position sync manager of the ebook, null if the sync file could not be read
     */
    void onManagerAvailable(String ebookAsin, IWsPositionSyncManager manager);

    /**
     * Called when the sync file download of the ebook ended with an error.
     *
     * @param ebookAsin
     *            the ebook ASIN
     * @param relationship
     *            the sync relationship whose sync file could not be downloaded
     */
    void onRelationshipAvailable(String ebookAsin, ISyncRelationship relationship);
}
