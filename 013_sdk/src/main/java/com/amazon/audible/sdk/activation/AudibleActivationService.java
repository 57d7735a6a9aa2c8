package com.amazon.audible.sdk.activation;

/**
 * Public Audible interface to control activation of the Audible service for a device.
 * The Audible service handles activation automatically when possible, for example once the device has been
 * registered.  Clients can also directly activate/deactivate the Audible service by calling the activation APIs below.
 */
public interface AudibleActivationService {
    /**
     * Requests activation of the Audible service for the device.
     *
     * All listeners will be informed of the activation attempt's result.
     */
    void activate();

    /**
     * Requests deactivation of the Audible service for the device.
     *
     * All listeners will be informed of the deactivation attempt's result.
     */
    void deactivate();

    /**
     * Determines if the Audible service is currently activated for the device.
     *
     * @return <code>true</code> if activated, false otherwise.
     */
    boolean isActivated();

    /**
     * Adds a listener that will receive activation state changes.
     *
     * @param listener - listener to add.
     */
    void addListener(AudibleActivationListener listener);

    /**
     * Removes a listener from receiving activation state changes.
     *
     * @param listener - listener to remove.
     * @return - <code>true</code> if the listener was removed, false otherwise.
     */
    boolean removeListener(AudibleActivationListener listener);
}
