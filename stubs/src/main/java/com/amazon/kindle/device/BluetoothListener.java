// Stands in for the device framework's interface com.amazon.kindle.device.BluetoothListener.
package com.amazon.kindle.device;

/**
 * Hears the device's Bluetooth: the buttons of a headset (AVRCP commands) and changes of the connection.
 */
public interface BluetoothListener {
    /**
     * The buttons of a headset.
     */
    enum AvrcpCommand {
        PLAY, PAUSE, STOP, NEXTTRACK, PREVTRACK, FASTFWD, REWIND
    }

    /**
     * Changes of the device's Bluetooth.
     */
    enum BluetoothState {
        /** Bluetooth was switched on. */
        ON,
        /** Bluetooth was switched off; a connected headset is disconnected. */
        OFF,
        /** A headset was connected. */
        CONNECTED,
        /** The headset was disconnected. */
        DISCONNECTED
    }

    /**
     * Called when a button of the connected headset is pressed.
     */
    void a(AvrcpCommand command);

    /**
     * Called when Bluetooth or its connection changes.
     */
    void a(BluetoothState state);
}
