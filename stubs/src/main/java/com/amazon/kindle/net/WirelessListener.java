// Stands in for the device framework's interface com.amazon.kindle.net.WirelessListener.
package com.amazon.kindle.net;

/**
 * Hears changes of the device's network connection.
 */
public interface WirelessListener {
    void onWirelessEvent(WirelessEvent event);
}
