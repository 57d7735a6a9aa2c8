// Stands in for the device framework's class com.amazon.kindle.media.AudioService.
package com.amazon.kindle.media;

/**
 * The device's audio service. It holds the one player of Audible files.
 */
public class AudioService {
    private final AudiblePlayer audiblePlayer = new AudiblePlayer();

    /**
     * @return the device's player of Audible files
     */
    public AudiblePlayer cEs() {
        return audiblePlayer;
    }
}
