// Stands in for the device framework's class com.amazon.kindle.device.UserStoreEvent.
package com.amazon.kindle.device;

/**
 * A change of the user store, with its state: 0 available to the device, 2 about to be taken by a computer
 * over USB.
 */
public class UserStoreEvent {
    /**
     * What changed.
     */
    public enum Event {
        /** The store's availability changed; the state tells how. */
        hPb,
        /** The store is usable again after another change. */
        hPd
    }

    private final Event event;
    private final int state;

    public UserStoreEvent(Event event, int state) {
        this.event = event;
        this.state = state;
    }

    /**
     * @return what changed
     */
    public Event bRi() {
        return event;
    }

    /**
     * @return the store's state: 0 available, 2 about to be taken over USB
     */
    public int getState() {
        return state;
    }
}
