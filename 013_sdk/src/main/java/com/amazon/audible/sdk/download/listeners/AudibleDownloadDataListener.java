package com.amazon.audible.sdk.download.listeners;

/**
 * Callback interface for data download status. Use this interface if the requested download
 * is small enough to fit into memory and you want to work with byte array.
 *
 */
public interface AudibleDownloadDataListener extends AudibleDownloadListener {

    /**
     * Called when the data is received.
     * @param data the transferred data.
     * @param size the size of the data.
     */
    public void onDataReceived(byte[] data, long size);
}
