// Stands in for the device framework's class com.amazon.kindle.device.BluetoothConnection.
package com.amazon.kindle.device;

/**
 * A connection of the device's Bluetooth to a headset.
 */
public class BluetoothConnection {
    private final String address;

    public BluetoothConnection(String address) {
        this.address = address;
    }

    /**
     * @return the headset's address
     */
    public String lE() {
        return address;
    }
}
