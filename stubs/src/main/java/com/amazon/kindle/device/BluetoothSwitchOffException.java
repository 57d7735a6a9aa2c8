// Stands in for the device framework's class com.amazon.kindle.device.BluetoothSwitchOffException.
package com.amazon.kindle.device;

/**
 * Raised by the device's audio output.
 */
public class BluetoothSwitchOffException extends Exception {
    private static final long serialVersionUID = 1L;
}
