package com.amazon.audible.sdk.stats.service;

import com.amazon.audible.sdk.stats.model.StatsMediaItem;

public interface StatsManagerService {

    /**
     * Listening events are started/stopped a lot during plays, pauses, seeks, etc, this method
     * will keep track of where listening starts and stops periodically. It
     * should only send events that represent unique listening sessions.
     *
     * @param item The details of the item being listened to; cannot be null
     *
     */
    void startListening(final StatsMediaItem item);

    /**
     * Stop tracking listening events.
     */
    void stopListening();

    /**
     * Stop tracking listening events for the position.
     *
     * @param position - the position to which to stop
     */
    void stopListeningAt(final Long position);

    /**
     * In StatsManager this sends a single MarkAsFinished event without touching any open listening
     * session. A null item is ignored.
     */
    void markAsFinished(StatsMediaItem item);
}
