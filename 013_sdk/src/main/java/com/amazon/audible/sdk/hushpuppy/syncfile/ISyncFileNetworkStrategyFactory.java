package com.amazon.audible.sdk.hushpuppy.syncfile;

/**
 * Creates the strategy that downloads the sync file of a {@link SyncFileDownloadEvent}.
 */
public interface ISyncFileNetworkStrategyFactory {

    /**
     * Creates the download strategy for the event.
     *
     * @param input
     *            the sync file download event
     * @return the strategy, to be started by the caller, or null if the event is null
     */
    SyncFileDownloadStrategy createDownloadStrategy(SyncFileDownloadEvent input);
}
