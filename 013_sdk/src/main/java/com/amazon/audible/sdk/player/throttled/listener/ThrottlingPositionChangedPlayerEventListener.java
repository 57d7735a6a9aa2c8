package com.amazon.audible.sdk.player.throttled.listener;

import com.amazon.audible.sdk.audiblefile.AudibleFileMetadata;
import com.amazon.audible.sdk.player.PlayerListener;

/**
 * A {@link PlayerListener} which will only call {@link #onThrottledPositionChanged} at a specified interval. Intermediate times will be skipped through {@link #onPositionSkipped}.
 * The timing is controlled by {@link #throttle}.
 */
public abstract class ThrottlingPositionChangedPlayerEventListener implements PlayerListener {

    private final Throttle throttle;

    /**
     * Uses an ElapsedTimeThrottle with its default 30 second interval.
     */
    public ThrottlingPositionChangedPlayerEventListener() {
        this(new ElapsedTimeThrottle());
    }

    public ThrottlingPositionChangedPlayerEventListener(Throttle throttle) {
        this.throttle = throttle;
    }

    @Override
    public void onPositionChanged(int positionMillis) {
        // Exactly one of the two hooks runs for each position update. shouldFire() is called once
        // here because a true result restarts the default throttle's interval, and a second call
        // would then return false.
        if (this.throttle.shouldFire()) {
            onThrottledPositionChanged(positionMillis);
        } else {
            onPositionSkipped(positionMillis);
        }
    }

    /**
     * Called by the {@link PlayerListener#onPositionChanged} implementation in this class, if enough time (as per {@link #throttle}) has passed since the last call to this method.
     *
     * @param positionMillis the position in the {@code AudibleFile} in milliseconds
     */
    protected abstract void onThrottledPositionChanged(int positionMillis);

    /**
     * Called by the {@link PlayerListener#onPositionChanged} implementation in this class, if the call to it is rejected as per one call per throttle
     *
     * @param positionMillis the position in the {@code AudibleFile} in milliseconds
     */
    protected abstract void onPositionSkipped(int positionMillis);


    /**
     * The remaining callbacks do nothing, so subclasses only implement the two position hooks and
     * override the others as needed.
     */
    @Override
    public void onPlayingChanged(boolean isPlaying) {

    }

    @Override
    public void onBufferProgress(int percentBuffered) {

    }

    @Override
    public void onMetadataChanged(AudibleFileMetadata audibleFileMetadata) {

    }

    @Override
    public void onSpeedChanged(float speed) {

    }

    @Override
    public void onDurationChanged(int durationMillis) {

    }

    @Override
    public void onBufferingTimeChanged(long bufferingTimeMillis) {

    }

    @Override
    public void onPlaybackStarted() {

    }

    @Override
    public void onPlaybackEnded() {

    }
}
