// Stands in for the device framework's class com.amazon.kindle.profile.household.HouseholdEvent.
package com.amazon.kindle.profile.household;

/**
 * An event of the household service, with its data (the profile id for a deletion).
 */
public class HouseholdEvent {
    /**
     * What happened, in the order a profile switch fires them: SWITCHING, SWITCHED, SWITCH_COMPLETED.
     */
    public enum Event {
        PROFILE_SWITCHING, PROFILE_SWITCHED, PROFILE_SWITCH_COMPLETED, PROFILE_DELETED, DEVICE_DEREGISTERED
    }

    private final Event event;
    private final Object data;

    public HouseholdEvent(Event event, Object data) {
        this.event = event;
        this.data = data;
    }

    public Event getEvent() {
        return event;
    }

    public Object getData() {
        return data;
    }
}
