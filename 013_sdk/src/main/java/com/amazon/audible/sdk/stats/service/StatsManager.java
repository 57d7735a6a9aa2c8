package com.amazon.audible.sdk.stats.service;

import com.amazon.audible.sdk.stats.model.PutStatsPayload;
import com.amazon.audible.sdk.stats.model.StatEvent;
import com.amazon.audible.sdk.stats.model.StatsMediaItem;
import com.amazon.audible.sdk.stats.model.StoreType;
import com.amazon.audible.sdk.stats.network.PutStatsTransfer;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.util.log.Log;
import com.amazon.kindle.restricted.net.transfer.TransferService;

import java.io.File;
import java.net.URI;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Turns play and stop calls into StatEvents and dispatches each event as its own PutStatsTransfer.
 * lastItem and currentEvent are only read and written under lock.
 */
public class StatsManager {

    private static final com.amazon.ebook.util.log.Log LOG = Log.getLogger(StatsManager.class.getName());

    private final Object lock;
    private final StoreType storeType;
    private final String applicationId;
    private StatsMediaItem lastItem; // the most recent item listened to; it won't be started again
    private StatEvent currentEvent;  // tracks the currently active listening event
    private final TransferService transferService;
    private final AtomicReference<URI> endpointRef;

    /**
     * applicationId is not checked and may be null. It is copied into every event as the app
     * version.
     */
    public StatsManager(final TransferService transferService, final StoreType storeType, final URI endpoint,
                        final String applicationId) {

        if (transferService == null) {
            throw new IllegalArgumentException("transferService cannot be null");
        }
        if (storeType == null) {
            throw new IllegalArgumentException("storeType cannot be null");
        }
        if (endpoint == null) {
            throw new IllegalArgumentException("endpoint cannot be null");
        }
        this.lock = new Object();
        this.storeType = storeType;
        this.transferService = transferService;
        this.endpointRef = new AtomicReference<>(endpoint);
        this.applicationId = applicationId;
    }

    /**
     * Listening events are started/stopped a lot during plays, pauses, seeks, etc, this method
     * will keep track of where listening starts and stops periodically. It
     * should only send events that represent unique listening sessions.
     *
     * @param item The details of the item being listened to; cannot be null
     */
    public void startListening(final StatsMediaItem item) {

        // Event not been set, we cannot process
        if (item == null) {
            LOG.error("Started listening with a null StatsMediaItem, ignoring");
            return;
        }

        synchronized (lock) {
			/* reference based comparison is not enough for duplicate events, need to compare item properties */
            if (!item.equals(lastItem)) {
                // Equality covers every field, including startPosition. The same book resumed at
                // another position therefore counts as a new item and opens a new event.
                lastItem = item;

                // Create the new currentEvent
                final StatEvent.Builder builder = new StatEvent.Builder();
                builder.setAsin(item.getAsin());
                builder.setAsinOwned(true);
                builder.setLengthOfBook(item.getBookLength());
                builder.setNarrationSpeed(item.getPlaybackSpeed());
                builder.setPlayingImmersionReading(item.isSample());
                builder.setTimeZone(TimeZone.getDefault());
                builder.setStartTime(new Date());
                builder.setDeliveryType(item.getDeliveryType());
                builder.setContentDiscoverySources(item.getDiscoverySources());
                builder.setSubscriptionId(item.getTrackingId());
                builder.setStoreType(this.storeType);
                builder.setVersionOfApp(this.applicationId);
                builder.setStartPosition(item.getStartPosition());

                currentEvent = builder.build();
                LOG.debug("Started tracking listening event");
                // A StartListening event is sent at once. The full session event is sent only from
                // stopListeningAt.
                sendStartListeningEvent(item);
            }
        }
    }

    /**
     * Stop tracking listening events.
     */
    public void stopListening() {
        stopListeningAt(null);
    }

    /**
     * Stop tracking listening events for the position.
     *
     * @param position - the position to which to stop
     */
    public void stopListeningAt(final Long position) {
        synchronized (lock) {
            if (currentEvent != null) {
                final StatEvent event = currentEvent;
                // Both fields are cleared before dispatch. The next startListening for the same
                // item then opens a new event instead of being treated as a duplicate.
                currentEvent = null;
                lastItem = null;
                // When the end time is refused, the event is dropped without being sent.
                if (event.setEndTimeIfValid(new Date())) {
                    // A refused end position is only logged, and the event is still sent.
                    if (!event.setEndPositionIfGreater(position)) {
                        LOG.error(String.format("failed to set EventEndPosition on StatEvent where startPosition=%d and endPosition=%d", event.getStartPosition(), position));
                    }
                    LOG.debug("Completed tracking listening event");
                    // Dispatch runs while holding the lock. Writing the file and uploading are
                    // handed to the transfer's executor.
                    dispatch(event);
                }
            }
        }
    }

    /**
     * Sends one MarkAsFinished event straight away. It neither takes the lock nor changes the
     * listening session, and a null item is ignored.
     */
    public void markAsFinished(final StatsMediaItem item) {
        if (item == null) {
            return;
        }

        dispatch(createEvent(item, "MarkAsFinished"));
    }

    private void dispatch(final StatEvent statEvent) {
        if (statEvent == null) {
            LOG.error("StatsManager tried to dispatch a null StatEvent");
            return;
        }

        // Each payload carries exactly one event.
        final StatEvent[] events = {statEvent};
        final PutStatsPayload payload = new PutStatsPayload(events);

        final PutStatsTransfer request = new PutStatsTransfer.Builder(
                transferService, payload, new File(AudibleSdkUtil.getAudibleDirectory()), this.endpointRef.get()).build();

        // A null request means the builder rejected its arguments, for example an unwritable
        // directory. The event is then dropped after the builder has logged it.
        if (request != null) {
            request.start();
        }
    }

    private void sendStartListeningEvent(final StatsMediaItem item) {
        LOG.debug("StatsManager sendStartListeningEvent");
        dispatch(createEvent(item, "StartListening"));
    }

    private StatEvent createEvent(final StatsMediaItem item, final String eventType) {
        // create a new StatEvent of the given type and assign the item's fields; end fields stay unset
        final StatEvent.Builder builder = new StatEvent.Builder();
        // This sets a start date instead of a start time and no start position, unlike the session
        // event built in startListening.
        builder.setEventType(eventType);
        builder.setStartDate(new Date());
        builder.setAsin(item.getAsin());
        builder.setAsinOwned(true);
        builder.setLengthOfBook(item.getBookLength());
        builder.setNarrationSpeed(item.getPlaybackSpeed());
        builder.setPlayingImmersionReading(item.isSample());
        builder.setTimeZone(TimeZone.getDefault());
        builder.setDeliveryType(item.getDeliveryType());
        builder.setContentDiscoverySources(item.getDiscoverySources());
        builder.setSubscriptionId(item.getTrackingId());
        builder.setStoreType(this.storeType);
        builder.setVersionOfApp(this.applicationId);

        return builder.build();
    }
}
