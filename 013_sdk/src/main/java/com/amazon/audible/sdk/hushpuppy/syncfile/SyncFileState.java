package com.amazon.audible.sdk.hushpuppy.syncfile;

/**
 * The states that the download of a sync file goes through.
 */
public enum SyncFileState {
    /** Nothing has been done yet. */
    NONE,
    /** The acr of the sync file is being fetched. */
    FETCHING_SYNC_ACR,
    /** The sync file is being downloaded. */
    DOWNLOADING_SYNC_FILE,
    /** The sync file has been downloaded. */
    DOWNLOADED,
    /** The download ended with an error. */
    FINISHED_WITH_ERROR
}
