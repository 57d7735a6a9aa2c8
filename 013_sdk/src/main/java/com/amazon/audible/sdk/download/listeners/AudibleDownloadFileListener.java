package com.amazon.audible.sdk.download.listeners;

/**
 * Callback interface for file download status.
 */
public interface AudibleDownloadFileListener extends AudibleDownloadListener{
    /**
     * Called when the file has been downloaded and written to its path.
     *
     * @param downloadTimeMillis how long the download took.
     */
    public void onFileDownloaded(long downloadTimeMillis);

    /**
     * Called when the file cannot be written.
     */
    public void onFileWriteFailed();

}
