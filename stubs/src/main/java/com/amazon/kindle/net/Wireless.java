// Stands in for the device framework's class com.amazon.kindle.net.Wireless.
package com.amazon.kindle.net;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's network connection: connected or not, and over what (1 WAN, 2 Wi-Fi).
 */
public class Wireless {
    public static final int CONNECTION_WIFI = 2;

    private final List<WirelessListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean connected;

    public boolean isConnected() {
        return connected;
    }

    public int getConnectionType() {
        return connected ? CONNECTION_WIFI : 0;
    }

    public void addWirelessListener(WirelessListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeWirelessListener(WirelessListener listener) {
        listeners.remove(listener);
    }

    /**
     * Turns Wi-Fi on or off, as the device's settings do, and tells the listeners.
     */
    public void setWifi(boolean on) {
        connected = on;
        WirelessEvent event = new WirelessEvent(on);
        for (WirelessListener listener : listeners) {
            listener.onWirelessEvent(event);
        }
    }
}
