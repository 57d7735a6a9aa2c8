// Stands in for the device framework's class com.amazon.kindle.device.PowerService.
package com.amazon.kindle.device;

import com.amazon.ebook.util.log.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's power management: awake or suspended. Suspending and waking are told to the listeners, on the
 * caller's thread, as "suspending" and "wakeupFromSuspend"; a listener that fails is logged.
 */
public class PowerService {
    private static final Log LOG = Log.getLogger(PowerService.class.getSimpleName());

    private final List<PowerManagementStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean suspended;

    /**
     * Adds a listener of the power state.
     */
    public void a(PowerManagementStateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Suspends the device, as its power button does. Nothing happens if it is suspended already.
     */
    public void suspend() {
        if (suspended) {
            return;
        }
        suspended = true;
        fire("suspending");
    }

    /**
     * Wakes the device from suspend. Nothing happens if it is awake.
     */
    public void wake() {
        if (!suspended) {
            return;
        }
        suspended = false;
        fire("wakeupFromSuspend");
    }

    private void fire(String stateChange) {
        PowerManagementStateEvent event = new PowerManagementStateEvent(stateChange);
        for (PowerManagementStateListener listener : listeners) {
            try {
                listener.a(event);
            } catch (RuntimeException e) {
                LOG.error("listener " + listener.getClass().getSimpleName() + " failed on " + stateChange, e);
            }
        }
    }
}
