package com.amazon.audible.sdk.player;

/**
 * Different playback states of the audio decoder while playing.
 */
public enum AudiblePlaybackState {
    /**
     * Initialized State when a new instance is created, or reset is called.
     */
    INITIALIZED,

    /**
     * UnInitialized state when the player has been released.
     */
    UNINITIALIZED,

    /**
     * Playing State.
     */
    PLAYING,

    /**
     * Paused State.
     */
    PAUSED,

    /**
     * Buffering State.
     */
    BUFFERRING,

    /**
     * Error State.
     */
    ERROR
}
