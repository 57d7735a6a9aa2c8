package com.amazon.audible.sdk.player;

import com.amazon.audible.sdk.audiblefile.AudibleFileMetadata;
import com.amazon.kindle.device.BluetoothSwitchOffException;
import com.amazon.kindle.device.CommunicationException;
import com.amazon.kindle.device.NoConnectionException;
import com.amazon.kindle.media.AudioException;

/**
 * Interface to abstract implementation of music player used to play Audible
 * content.
 */
public interface AudibleAudioPlayer {
    /**
     * Set the file path to play.
     *
     * @param path The file path.
     * @throws AudioException On error
     */
    void setFilePath(final String path)
            throws AudioException;

    /**
     * Get file path of content.
     *
     * @return the originally set file path of the content
     */
    String getFilePath();

    /**
     * Get file metadata object.
     *
     * @return File metadata object. Can return null if the file has not been opened or it was closed/released.
     */
    AudibleFileMetadata getMetadata();

    /**
     * Prepares the player.
     *
     * @throws CommunicationException      On error
     * @throws AudioException              On error
     * @throws NoConnectionException       On error
     * @throws BluetoothSwitchOffException On error
     */
    void prepare()
            throws AudioException, NoConnectionException, BluetoothSwitchOffException,
                   CommunicationException;

    /**
     * Pauses audio.
     *
     * @throws AudioException On error
     */
    void pause()
            throws AudioException;

    /**
     * Plays audio.
     *
     * @param timeMillis at which to start playing track
     * @param playSound  play audio (true) or play silently (false)
     * @param playInBG   Whether playing in the background is enabled/disabled.
     * @param muted      Whether to mute the play back
     * @throws IndexOutOfBoundsException   If the position is beyond the boundaries of the file.
     * @throws AudioException              On error
     * @throws NoConnectionException       On error
     * @throws BluetoothSwitchOffException On error
     * @throws CommunicationException      On error
     */
    void play(int timeMillis, boolean playSound, boolean playInBG, boolean muted) throws IndexOutOfBoundsException,
                    AudioException, AudioException, NoConnectionException, BluetoothSwitchOffException,
                    CommunicationException;

    /**
     * Forwards the player to a few seconds ahead from current location.
     *
     * @throws IndexOutOfBoundsException If the position is beyond the boundaries of the file.
     * @throws AudioException            On error
     */
    void jumpForward()
            throws IndexOutOfBoundsException, AudioException;

    /**
     * Jumps the player to a few seconds back from current location.
     *
     * @throws IndexOutOfBoundsException If the position is beyond the boundaries of the file.
     * @throws AudioException            On error
     */
    void jumpBack()
            throws IndexOutOfBoundsException, AudioException;

    /**
     * Releases resources and set current state to not prepared.
     */
    void reset();

    /**
     * Sets the narration speed.
     *
     * @param speed the desired narration speed.
     * @return true if the speed is supported.
     * @throws AudioException On error
     */
    boolean setPlaybackSpeed(final float speed)
            throws AudioException;

    /**
     * Get the presentation speed.
     *
     * @return the presentation speed.
     */
    float getPlaybackSpeed();

    /**
     * Checks if the player is playing.
     *
     * @return true, if the player is playing.
     */
    boolean isPlaying();

    /**
     * Get the current position in player.
     *
     * @return the current position in player.
     */
    int getPosition();

    /**
     * Returns the duration of the audio, in milliseconds.
     *
     * @return the duration of the audio, in milliseconds or 0 if not prepared.
     */
    int getDuration();

    /**
     * Get the bookjump back seconds.
     *
     * @return the book jump back milliseconds
     */
    int getJumpBackSeconds();

    /**
     * Get the bookjump forward seconds.
     *
     * @return the book jump forward milliseconds
     */
    int getJumpForwardSeconds();

    /**
     * Checks if the player is buffering.
     *
     * @return true if the player is buffering else false.
     */
    boolean isBuffering();

    /**
     * Set audio player muted.
     *
     * @param muted true if muting the player
     */
    void setMuted(boolean muted);

    /**
     * Adds listener for PlayerListener.
     *
     * @param listener PlayerListener to be added
     */
    void addPlayerListener(final PlayerListener listener);

    /**
     * Remove listener from PlayerListener.
     *
     * @param listener PlayerListener to be removed
     */
    void removePlayerListener(final PlayerListener listener);

}
