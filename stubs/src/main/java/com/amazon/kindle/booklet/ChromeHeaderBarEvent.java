// Stands in for the device framework's class com.amazon.kindle.booklet.ChromeHeaderBarEvent.
package com.amazon.kindle.booklet;

/**
 * A button of the chrome header bar was pressed.
 */
public class ChromeHeaderBarEvent {
    /**
     * The buttons of the bar.
     */
    public enum Event {
        /** The sync button: sync the device with the cloud now. */
        SYNC
    }

    private final Event event;

    public ChromeHeaderBarEvent(Event event) {
        this.event = event;
    }

    /**
     * @return the button that was pressed
     */
    public Event getEvent() {
        return event;
    }
}
