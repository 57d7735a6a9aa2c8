// Stands in for the device framework's interface com.amazon.kindle.device.UserStoreListener.
package com.amazon.kindle.device;

/**
 * Hears changes of the user store (the device's storage that a computer can mount over USB).
 */
public interface UserStoreListener {
    /**
     * Called when the user store changes.
     */
    void a(UserStoreEvent event);
}
