package com.amazon.audible.sdk.player;

import com.amazon.audible.sdk.metrics.AudioServiceMetrics;

import java.util.concurrent.TimeUnit;

/**
 * An interface to store player preferences.
 */
public interface AudiblePlayerPreferencesService {

    /**
     * Defines the back jump time in ms.
     */
    int DEFAULT_JUMP_BACK_MS = (int) TimeUnit.SECONDS.toMillis(30);

    /**
     * Defines the jump forward time in ms.
     */
    int DEFAULT_JUMP_FORWARD_MS = (int) TimeUnit.SECONDS.toMillis(30);

    /**
     * Defines the default narration speed.
     */
    float DEFAULT_NARRATION_SPEED = 1.0f;

    /**
     * Retrieves the narration speed.
     *
     * @param player player metrics
     * @return the narration speed.
     */
    float getNarrationSpeed(AudioServiceMetrics player);

    /**
     * Retrieves the last played Audible ASIN.
     *
     * @param player player metrics
     * @return last played ASIN.
     */
    String getLastPlayedTitle(AudioServiceMetrics player);

    /**
     * Retrieves jump forward time.
     *
     * @param player player metrics
     * @return jump forward
     */
    int getJumpForward(AudioServiceMetrics player);

    /**
     * Retrieves jump back time.
     *
     * @param player player metrics
     * @return jump back
     */
    int getJumpBack(AudioServiceMetrics player);

    /**
     * Stores last played Audible title's ASIN.
     *
     * @param asin   title ASIN
     * @param player player metrics
     */
    void setLastPlayedTitle(String asin, AudioServiceMetrics player);

    /**
     * Stores the player speed.
     *
     * @param speed  the speed value
     * @param player player metrics
     */
    void setNarrationSpeed(float speed, AudioServiceMetrics player);

    /**
     * Clears the last played Audible title's ASIN.
     *
     * @param player player metrics
     */
    void clearLastPlayedTitle(final AudioServiceMetrics player);
}
