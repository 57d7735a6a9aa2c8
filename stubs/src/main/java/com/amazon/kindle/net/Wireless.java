// Stands in for the device framework's class com.amazon.kindle.net.Wireless.
package com.amazon.kindle.net;

/**
 * The device's network connection: connected or not, and over what (1 WAN, 2 Wi-Fi).
 */
public class Wireless {
    public static final int CONNECTION_WAN = 1;
    public static final int CONNECTION_WIFI = 2;

    private volatile boolean connected;

    public boolean isConnected() {
        return connected;
    }

    public int getConnectionType() {
        return connected ? CONNECTION_WIFI : 0;
    }

    /**
     * Turns Wi-Fi on or off, as the device's settings do.
     */
    public void setWifi(boolean on) {
        connected = on;
    }
}
