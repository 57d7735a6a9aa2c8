package com.amazon.audible.sdk.hushpuppy.syncfile;

/**
 * Hears the state changes of a {@link SyncFileDownloadStrategy}.
 */
public interface ISyncFileStrategyStateChangeListener {

    /**
     * Called when the sync file download of an ebook moves to a new state.
     *
     * @param syncFileState
     *            the new state
     * @param ebookAcr
     *            the ebook ASIN
     * @param relationship
     *            the sync relationship being downloaded, null while the sync file acr is not known yet
     */
    void onStrategyStateChanged(SyncFileState syncFileState, String ebookAcr, ISyncRelationship relationship);
}
