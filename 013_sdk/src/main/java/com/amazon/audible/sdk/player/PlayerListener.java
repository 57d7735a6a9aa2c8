package com.amazon.audible.sdk.player;

import com.amazon.audible.sdk.audiblefile.AudibleFileMetadata;

/**
 * Player events.
 */
public interface PlayerListener {

    /**
     * Event fired when metadata is loaded.
     *
     * @param metadata metadata of the loaded file
     */
    void onMetadataLoaded(AudibleFileMetadata metadata);


    /**
     * Event fired while playing with the current playing position.
     *
     * @param position the current playing position, in milliseconds.
     */
    void onPositionChanged(int position);

    /**
     * Event fired when the playing state changes.
     *
     * @param isPlaying playing state - true if the player is playing, false otherwise
     */
    void onPlayingChanged(boolean isPlaying);

    /**
     * Event fired during seeking/buffering the percentage buffered.
     *
     * @param percentBuffered Percentage buffered.
     */
    void onBufferProgress(int percentBuffered);

    /**
     * Event fired when the metadata is changed.
     *
     * @param metadata metadata of the changed file.
     */
    void onMetadataChanged(AudibleFileMetadata metadata);

    /**
     * Event fired when the playing state changes.
     *
     * @param playbackState one of PlaybackState state
     */
    void onStateChanged(AudiblePlaybackState playbackState);

    /**
     * Event fired when the play of track starts.
     */
    void onPlaybackStarted();

    /**
     * Event fired when the play of track is ended or completed.
     */
    void onPlaybackEnded();

    /**
     * Event fired when the narration speed changed.
     *
     * @param narrationSpeed The new narration speed
     */
    void onSpeedChanged(float narrationSpeed);

    /**
    * Event fired when audio duration is changed .
    *
    * @param durationMillis duration in milliseconds
     */
    void onDurationChanged(int durationMillis);

    /**
     * Event on buffering time updated.
     *
     * @param bufferingMs Buffering duration in ms.
     */
    void onBufferingTimeChanged(long bufferingMs);

}
