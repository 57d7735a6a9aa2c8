package com.amazon.audible.sdk.download.listeners;

/**
 * Callback interface for string download status. Use this interface if the requested download
 * is small enough to fit into memory and you want to work with String.
 *
 */
public interface AudibleDownloadStringListener extends AudibleDownloadListener {

    /**
     * Called when the data is received.
     * @param data the transferred data as a String.
     * @param size the size of the data.
     */
    public void onStringDataReceived(String data, long size);
}
