package com.amazon.audible.sdk.notification.domain;

import java.util.Objects;

/**
 * Event class that is used to carry notifications around the system.
 */
public class NotificationEvent {

    private final EventType type;
    private final Object data;

    /**
     * Constructor.
     *
     * @param type NotificationEvent type. Cannot be null.
     * @param data Optional data to be sent as part of the event.
     */
    public NotificationEvent(final EventType type, final Object data) {
        this.type = type;
        this.data = data;
    }

    public EventType getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        final NotificationEvent otherEvent = (NotificationEvent) other;
        // Equal only when both type and data match; Objects.equals treats two nulls as equal, so
        // two events without data compare by type alone.
        return Objects.equals(this.type, otherEvent.type) && Objects.equals(this.data, otherEvent.data);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal events hash alike.
        return Objects.hash(type, data);
    }
}
