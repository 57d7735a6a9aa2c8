package com.amazon.audible.sdk.hushpuppy.domain;

/**
 * Event signifying that the user's location in the reader has been updated with the location in audio.
 *
 * @See {@link TriggerEvent}
 */
public class PositionSyncedToReaderEvent {

    /**
     * Events which could result in posting the {@link PositionSyncedToReaderEvent}.
     */
    public enum TriggerEvent {
        PAUSE, THROTTLED_PLAYBACK,
    }

    private final TriggerEvent triggerEvent;

    /**
     * Create the event for the given trigger.
     */
    public PositionSyncedToReaderEvent(final TriggerEvent triggerEvent) {
        // The trigger is stored unchecked, so getTriggerEvent returns null if the caller passed
        // null.
        this.triggerEvent = triggerEvent;
    }

    public TriggerEvent getTriggerEvent() {
        return this.triggerEvent;
    }

}
