// Stands in for the device framework's class com.amazon.kindle.net.WirelessEvent.
package com.amazon.kindle.net;

/**
 * A change of the device's network connection.
 */
public class WirelessEvent {
    private final boolean connected;

    public WirelessEvent(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }
}
