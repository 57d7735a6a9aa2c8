// Stands in for the device framework's class com.amazon.kindle.device.BTService.
package com.amazon.kindle.device;

import com.amazon.ebook.util.log.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's Bluetooth, switched on: a headset that can be connected and disconnected and whose
 * buttons (AVRCP commands) can be pressed, and the metadata and playback data sent to it, which it keeps.
 * Events reach the listeners on the caller's thread; a listener that fails is logged.
 */
public class BTService {
    private static final Log LOG = Log.getLogger(BTService.class.getSimpleName());

    private final List<BluetoothListener> listeners = new CopyOnWriteArrayList<>();
    private volatile BluetoothConnection connection;
    private volatile BluetoothMetaData metaData;
    private volatile BluetoothPlaybackData playbackData;

    /**
     * Adds a listener of the headset's buttons and of the connection.
     */
    public void a(BluetoothListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removes a listener.
     */
    public void b(BluetoothListener listener) {
        listeners.remove(listener);
    }

    /**
     * @return true: Bluetooth is switched on
     */
    public boolean bPH() {
        return true;
    }

    /**
     * @return the connection to the headset, or null when none is connected
     */
    public BluetoothConnection bPK() {
        return connection;
    }

    /**
     * Makes sure audio can be played before playing (the player asks with 2). The stand-in device plays
     * through the connected headset, or through its own output when none is connected.
     */
    public void nz(int kind) throws NoConnectionException, BluetoothSwitchOffException, CommunicationException {
    }

    /**
     * Sends the metadata of the track being played; the headset keeps it.
     */
    public void a(BluetoothMetaData data) throws CommunicationException, BluetoothSwitchOffException,
            NoConnectionException {
        metaData = data;
    }

    /**
     * Sends the playback state and position; the headset keeps them.
     */
    public void a(BluetoothPlaybackData data) throws CommunicationException, BluetoothSwitchOffException,
            NoConnectionException {
        playbackData = data;
    }

    /**
     * @return the last metadata sent, or null
     */
    public BluetoothMetaData getMetaData() {
        return metaData;
    }

    /**
     * @return the last playback data sent, or null
     */
    public BluetoothPlaybackData getPlaybackData() {
        return playbackData;
    }

    /**
     * Connects the headset of the given address, in place of a connected one.
     */
    public void connect(String address) {
        connection = new BluetoothConnection(address);
        fire(BluetoothListener.BluetoothState.CONNECTED);
    }

    /**
     * Disconnects the headset, if one is connected.
     */
    public void disconnect() {
        if (connection == null) {
            return;
        }
        connection = null;
        fire(BluetoothListener.BluetoothState.DISCONNECTED);
    }

    /**
     * Presses a button of the connected headset.
     *
     * @throws IllegalStateException if no headset is connected
     */
    public void press(BluetoothListener.AvrcpCommand command) {
        if (connection == null) {
            throw new IllegalStateException("no headset is connected");
        }
        for (BluetoothListener listener : listeners) {
            try {
                listener.a(command);
            } catch (RuntimeException e) {
                LOG.error("listener " + listener.getClass().getSimpleName() + " failed on " + command, e);
            }
        }
    }

    private void fire(BluetoothListener.BluetoothState state) {
        for (BluetoothListener listener : listeners) {
            try {
                listener.a(state);
            } catch (RuntimeException e) {
                LOG.error("listener " + listener.getClass().getSimpleName() + " failed on " + state, e);
            }
        }
    }
}
