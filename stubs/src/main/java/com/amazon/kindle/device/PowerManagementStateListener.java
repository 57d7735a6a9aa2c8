// Stands in for the device framework's interface com.amazon.kindle.device.PowerManagementStateListener.
package com.amazon.kindle.device;

/**
 * Hears the device's power state changes.
 */
public interface PowerManagementStateListener {
    /**
     * Called when the device's power state changes.
     */
    void a(PowerManagementStateEvent event);
}
