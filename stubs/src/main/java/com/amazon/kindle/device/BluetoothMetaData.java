// Stands in for the device framework's class com.amazon.kindle.device.BluetoothMetaData.
package com.amazon.kindle.device;

/**
 * What a headset shows of the track being played (AVRCP metadata).
 */
public class BluetoothMetaData {
    private final String title;
    private final String artist;
    private final String album;
    private final int trackCount;
    private final int trackNumber;
    private final String playerName;
    private final int durationMillis;

    public BluetoothMetaData(String title, String artist, String album, int trackCount, int trackNumber,
                             String playerName, int durationMillis) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.trackCount = trackCount;
        this.trackNumber = trackNumber;
        this.playerName = playerName;
        this.durationMillis = durationMillis;
    }

    /**
     * @return the metadata as the headset shows it
     */
    @Override
    public String toString() {
        return "title \"" + title + "\", artist \"" + artist + "\", album \"" + album + "\", track " + trackNumber
                + " of " + trackCount + ", " + durationMillis + " ms, player \"" + playerName + "\"";
    }
}
