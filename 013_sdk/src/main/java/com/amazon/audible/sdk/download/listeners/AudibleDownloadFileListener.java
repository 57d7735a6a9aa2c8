package com.amazon.audible.sdk.download.listeners;

/**
 * Callback interface for file download status.
 */
public interface AudibleDownloadFileListener extends AudibleDownloadListener{
    /**
     * Called when a certain number of bytes has been transferred.
     *
     * @param bytesTransferred amount of data transferred so far.
     */
    public void onFileProgress(long bytesTransferred);

    /**
     * Called when the file transfer is complete.
     */
    public void onFileComplete();

}
