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
     * Called when there is no network; the request waits until it connects.
     */
    public void onNoNetworkConnection();


    /**
     * Called when the request is cancelled.
     */
    public void onRequestCancelled();

    /**
     * Called when the request fails after all retries.
     */
    public void onFailed();

    /**
     * Called when the request fails because the device is not registered.
     */
    void onRequestFailedDeviceNotRegistered();
}
