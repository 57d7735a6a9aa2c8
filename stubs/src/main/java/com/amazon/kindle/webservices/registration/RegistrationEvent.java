// Stands in for the device framework's class com.amazon.kindle.webservices.registration.RegistrationEvent.
package com.amazon.kindle.webservices.registration;

/**
 * A change of the device's registration.
 */
public class RegistrationEvent {
    /**
     * What changed.
     */
    public enum RegistrationEventType {
        REGISTERED, DEREGISTERED, MARKETPLACE_CHANGED
    }

    private final RegistrationEventType eventType;

    public RegistrationEvent(RegistrationEventType eventType) {
        this.eventType = eventType;
    }

    public RegistrationEventType getEventType() {
        return eventType;
    }
}
