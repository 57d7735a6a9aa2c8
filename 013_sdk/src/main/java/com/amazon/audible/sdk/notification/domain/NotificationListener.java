package com.amazon.audible.sdk.notification.domain;

/**
 * Listener interface that is used to listen for notifications.
 */
public interface NotificationListener {
    /**
     * Callback function that is called when an event occurs.
     *
     * @param event The generated event
     */
    void onEvent(final NotificationEvent event);
}
