// Stands in for the device framework's interface com.amazon.kindle.media.PlayableListener.
package com.amazon.kindle.media;

/**
 * Hears the events of a player.
 */
public interface PlayableListener {
    /**
     * Called, on a background thread, for each event of the player, in the order they happened.
     */
    void b(PlayableEvent event);
}
