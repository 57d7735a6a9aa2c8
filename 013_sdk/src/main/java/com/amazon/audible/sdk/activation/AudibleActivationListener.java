package com.amazon.audible.sdk.activation;

/**
 * Listener interface for classes that want to be notified of Audible Services activation state changes.
 */
public interface AudibleActivationListener {
    /**
     * Called when the Audible service has been activated.
     */
    void onActivated();

    /**
     * Called when the Audible service has been deactivated.
     */
    void onDeactivated();

    /**
     * Called when an error occurred while attempting to activate or deactivate the Audible service.
     *
     * @param error error description, or <code>null</code>.
     */
    void onError(String error);

    /**
     * Called when the network communication failed when attempting to (de)activate the Audible service.
     */
    void onNetworkError();

    /**
     * Called when no network connection is available when attempting to (de)activate the Audible service.
     */
    void onNoNetworkConnection();
}
