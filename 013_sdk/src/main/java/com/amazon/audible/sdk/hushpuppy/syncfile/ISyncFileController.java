package com.amazon.audible.sdk.hushpuppy.syncfile;

import com.amazon.audible.sdk.hushpuppy.domain.relationship.IRelationship;

import java.io.File;

/**
 * Gives access to the sync files and the WhisperSync position sync managers of the ebooks, and tells the state
 * of their sync file downloads.
 */
public interface ISyncFileController {

    /**
     * Removes the sync file of the given name.
     *
     * @param ownerId
     *            the owner of the sync file
     * @param fileName
     *            the sync file name
     * @return true if the sync file existed and was removed
     */
    boolean removeSyncFile(String ownerId, String fileName);

    /**
     * Removes the full sync files and the sync relationships of an audiobook.
     *
     * @param asin
     *            the audiobook ASIN
     * @return true if the last sync file was removed
     */
    boolean removeSyncFilesAndRelationships(String asin);

    /**
     * Returns the sync file of a relationship.
     *
     * @param relationship
     *            the relationship
     * @return the sync file, or null if it is not on the device
     */
    File getSyncFile(IRelationship relationship);

    /**
     * Returns the sync file of a sync relationship.
     *
     * @param relationship
     *            the sync relationship
     * @param retrieveFullSyncFile
     *            true for the full sync file, false for the partial one
     * @param syncFileBaseName
     *            the base name of a partial sync file
     * @return the sync file, or null if it is not on the device
     */
    File createSyncFile(ISyncRelationship relationship, boolean retrieveFullSyncFile, String syncFileBaseName);

    /**
     * Registers a listener for position sync managers that become available.
     *
     * @param listener
     *            the listener
     */
    void addAvailabilityListener(IWsPositionSyncManagerAvailabilityListener listener);

    /**
     * Unregisters a listener registered with {@link #addAvailabilityListener}.
     *
     * @param listener
     *            the listener
     */
    void removeAvailabilityListener(IWsPositionSyncManagerAvailabilityListener listener);

    /**
     * Returns the state of the sync file download of an ebook.
     *
     * @param ebookAcr
     *            the ebook ASIN
     * @return the state, {@link SyncFileState#NONE} if no download is going on or failed
     */
    SyncFileState getSyncFileState(String ebookAcr);

    /**
     * Returns the position sync manager of an ebook. If it is not available yet, null is returned and the sync
     * file download is started in the background; the availability listeners hear of the result.
     *
     * @param ebookAcr
     *            the ebook ASIN
     * @param guid
     *            the ebook GUID, may be null
     * @return the position sync manager, or null
     */
    IWsPositionSyncManager getPositionSyncManager(String ebookAcr, String guid);

    /**
     * Returns the position sync manager of a sync relationship whose sync file is on the device.
     *
     * @param syncRel
     *            the sync relationship
     * @return the position sync manager, or null if the sync file cannot be read
     */
    IWsPositionSyncManager getPositionSyncManagerFor(ISyncRelationship syncRel);
}
