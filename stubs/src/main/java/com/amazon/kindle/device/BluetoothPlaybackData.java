// Stands in for the device framework's class com.amazon.kindle.device.BluetoothPlaybackData.
package com.amazon.kindle.device;

/**
 * What a headset shows of the playback: the play state code and the position in the track.
 */
public class BluetoothPlaybackData {
    private final int state;
    private final int positionMillis;

    public BluetoothPlaybackData(int state, int positionMillis) {
        this.state = state;
        this.positionMillis = positionMillis;
    }

    /**
     * @return the playback data as the headset holds it
     */
    @Override
    public String toString() {
        return "state " + state + ", position " + positionMillis + " ms";
    }
}
