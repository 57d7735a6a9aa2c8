// Stands in for the device framework's interface com.amazon.kindle.media.Player.
package com.amazon.kindle.media;

/**
 * A player of the device's audio service.
 */
public interface Player {
    /**
     * The states of a player.
     */
    enum State {
        /** No source is open (before the first open, or after close). */
        khz,
        /** A source is open and the player is stopped (just opened, or at the end of the source). */
        khA,
        /** Paused. */
        khB,
        /** Playing. */
        khC
    }
}
