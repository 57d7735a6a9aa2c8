// Stands in for the device framework's class com.amazon.kindle.media.AudioSource.
package com.amazon.kindle.media;

import java.net.URI;

/**
 * What a player opens: the location of an audio file.
 */
public class AudioSource {
    private URI uri;

    /**
     * Sets the location of the audio file.
     */
    public void l(URI uri) {
        this.uri = uri;
    }

    URI getUri() {
        return uri;
    }
}
