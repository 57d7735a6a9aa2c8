/*
 * Keeps a registry of listeners for each event type and delivers each dispatched event to them
 * asynchronously. addListener and removeListener edit a concurrent map from event type to a
 * copy-on-write list, so registration can run alongside dispatch. dispatchEvent looks up the list
 * for the event's type and gives each listener its own executor task, which catches and logs any
 * Throwable the listener throws.
 */
package com.amazon.audible.sdk.notification.services.impl;

import com.amazon.audible.sdk.notification.domain.EventType;
import com.amazon.audible.sdk.notification.domain.NotificationEvent;
import com.amazon.audible.sdk.notification.domain.NotificationListener;
import com.amazon.audible.sdk.notification.services.AudibleNotificationService;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.ebook.util.thread.ThreadPool;
import com.amazon.kindle.util.osgi.AbstractSimpleService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * {@link AudibleNotificationService} implementation for Audible Notification Service
 */
public class AudibleNotificationServiceImpl extends AbstractSimpleService implements AudibleNotificationService {

    private static final Log LOG = Log.getLogger(AudibleNotificationServiceImpl.class.getSimpleName());

    private static final LogMessage DEPENDENCIES_SATISFIED_MESSAGE = new LogMessage("dependenciesSatisfied");
    private static final LogMessage LISTENER_FAILED_MESSAGE =
            new LogMessage("listenerFailed", new String[]{"eventType", "class"});
    private static final LogMessage NO_LISTENER_MESSAGE =
            new LogMessage("noListenerForEventType", new String[]{"eventType"});

    private static final String NULL_ARGUMENTS_MESSAGE = "Null passed for listener or eventTypes list";
    private static final String NULL_EVENT_TYPE_MESSAGE = "One of the event type is null";
    private static final String NULL_EVENT_MESSAGE = "Null event passed to notify";
    private static final String EVENT_THREAD_NAME = "EventListenerThread";

    /**
     * Lists are created on first registration and never taken out of the map, so a type whose
     * listeners were all removed keeps an empty list.
     */
    private final Map<EventType, List<NotificationListener>> listenersByType = new ConcurrentHashMap<>();
    private final Executor executor;

    /**
     * Default constructor.
     */
    public AudibleNotificationServiceImpl() {
        executor = (r -> ThreadPool.getInstance().execute(r, EVENT_THREAD_NAME));
    }

    /**
     * Constructor that allows injection of a custom executor.
     */
    AudibleNotificationServiceImpl(final Executor executor) {
        // Any Executor can be passed in; one that runs tasks inline, such as Runnable::run, makes
        // dispatchEvent call listeners on the caller's thread in list order.
        this.executor = executor;
    }

    @Override
    protected void dependenciesSatisfied() {
        LOG.info(DEPENDENCIES_SATISFIED_MESSAGE);
        registerAs(AudibleNotificationService.class);
    }

    @Override
    public void addListener(final NotificationListener listener, final EventType... eventTypes) {

        // A null listener or null array only logs; null entries inside the array are skipped one
        // at a time below.
        if ((eventTypes == null) || (listener == null)) {
            LOG.error(NULL_ARGUMENTS_MESSAGE);
            return;
        }

        for (EventType type : eventTypes) {

            if (type == null) {
                LOG.error(NULL_EVENT_TYPE_MESSAGE);
                continue;
            }

            // computeIfAbsent is atomic on ConcurrentHashMap, so two threads adding the first
            // listener for a type share one list. Duplicates are kept: a listener added twice for
            // BOOKMARKS_UPDATED gets each such event twice.
            listenersByType.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(listener);
        }
    }

    @Override
    public void removeListener(final NotificationListener listener, final EventType... eventTypes) {

        if ((eventTypes == null) || (listener == null)) {
            LOG.error(NULL_ARGUMENTS_MESSAGE);
            return;
        }

        for (EventType type : eventTypes) {

            if (type == null) {
                LOG.error(NULL_EVENT_TYPE_MESSAGE);
                continue;
            }

            List<NotificationListener> listeners = listenersByType.get(type);

            if (listeners != null) {
                // List.remove drops only the first matching entry, so a listener added twice needs
                // two removals.
                listeners.remove(listener);
            }
        }
    }

    @Override
    public void dispatchEvent(final NotificationEvent event) {

        if (event == null) {
            LOG.error(NULL_EVENT_MESSAGE);
            return;
        }

        final EventType type = event.getType();
        // A null type is dropped without a log entry, unlike a null event.
        if (type == null) {
            return;
        }

        final List<NotificationListener> listeners = listenersByType.get(type);
        // Only a type that never had a listener reaches this branch; an emptied list passes and
        // the loop below does nothing.
        if (listeners == null) {
            LOG.info(NO_LISTENER_MESSAGE, new String[]{type.name()}, "No listener registered for the eventType");
            return;
        }

        // The copy-on-write list iterates over a snapshot, so listeners added or removed during
        // this loop do not change this dispatch.
        for (final NotificationListener listener : listeners) {
            notifyListener(listener, event);
        }
    }

    private void notifyListener(final NotificationListener listener, final NotificationEvent event) {
        executor.execute(() -> {
            try {
                listener.onEvent(event);
            } catch (Throwable t) {
                // The Throwable does not reach the executor; it is only logged with the event type
                // and the listener's class.
                LOG.info(LISTENER_FAILED_MESSAGE, new String[]{event.getType().name(), listener.getClass().getName()},
                        "listener failed to handle the event", t);
            }
        });
    }
}
