package com.amazon.audible.sdk.notification.services;

import com.amazon.audible.sdk.notification.domain.EventType;
import com.amazon.audible.sdk.notification.domain.NotificationEvent;
import com.amazon.audible.sdk.notification.domain.NotificationListener;

/**
 * Notification framework of the Audible SDK.
 */
public interface AudibleNotificationService {
    /**
     * Registers a provided listener against a provided list of events.
     *
     * @param listener   Listener class, cannot be null.
     * @param eventTypes List of eventTypes.
     */
    void addListener(final NotificationListener listener, final EventType... eventTypes);

    /**
     * Unregisters a provided listener from a provided list of events.
     *
     * @param listener   Listener class, cannot be null.
     * @param eventTypes List of eventTypes.
     */
    void removeListener(final NotificationListener listener, final EventType... eventTypes);

    /**
     * Dispatch event to all the registered listeners.
     *
     * @param event NotificationEvent to be sent. Cannot be null, and type in the
     *              NotificationEvent must never be null. Data object in the NotificationEvent
     *              will be optional.
     */
    void dispatchEvent(final NotificationEvent event);
}
