// Stands in for the device framework's class com.amazon.kindle.util.lipc.LipcTarget.
package com.amazon.kindle.util.lipc;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A service of the device, as seen over LIPC (e.g. "com.lab126.scanner"): the events it sends reach the
 * listeners added for them. Everything stays in this process.
 */
public class LipcTarget {
    private final String name;
    private final List<LipcEventListener> allListeners = new CopyOnWriteArrayList<>();
    private final Map<String, List<LipcEventListener>> listeners = new ConcurrentHashMap<>();

    LipcTarget(String name) {
        this.name = name;
    }

    /**
     * Adds a listener of every event the service sends.
     *
     * @throws LipcException on the device, when LIPC can't be reached; never here
     */
    public void addLipcEventListener(LipcEventListener listener) throws LipcException {
        allListeners.add(listener);
    }

    /**
     * Adds a listener of one event of the service.
     *
     * @throws LipcException on the device, when LIPC can't be reached; never here
     */
    public void addLipcEventListener(String eventName, LipcEventListener listener) throws LipcException {
        listeners.computeIfAbsent(eventName, e -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /**
     * Sends an event of the service, as the device's service does: the listeners of that event and of all the
     * service's events hear it.
     */
    public void sendEvent(String eventName, String... args) {
        LipcEvent event = new LipcEvent(name, eventName, args);
        for (LipcEventListener listener : listeners.getOrDefault(eventName, Collections.emptyList())) {
            listener.onLipcEvent(event);
        }
        for (LipcEventListener listener : allListeners) {
            listener.onLipcEvent(event);
        }
    }
}
