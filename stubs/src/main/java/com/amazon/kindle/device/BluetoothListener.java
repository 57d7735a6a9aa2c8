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
     * Changes of the headset's connection.
     */
    enum BluetoothState {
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
     * Called when the headset's connection changes.
     */
    void a(BluetoothState state);
}
