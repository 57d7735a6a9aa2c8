package com.amazon.audible.sdk.download.listeners;

import java.util.List;
import java.util.Map;

/**
 * Callback interface for download status. Use #AudibleDownloadStringListener for a string response,
 * #AudibleDownloadDataListener for a byte array response and
 * #AudibleDownloadFileListener to directly download a file.
 * This is the base Listener interface.
 *
 */
public interface AudibleDownloadListener {

    /**
     * Called when the response headers are received.
     * @param headers headers of the response.
     * @param statusCode status code of the response.
     * @return the listener's decision about the download request.
     */
    public boolean onHeadersReceived(Map<String, List<String>> headers, int statusCode);

    /**
     * Called when the request is started.
     */
    public void onStarted();


    /**
     * Called when the transfer is complete.
     */
    public void onCompleted();

    /**
     * Called when the transfer fails.
     */
    public void onFailed();

    /**
     * Called when the download operation is cancelled.
     */
    void onCancelled();
}
