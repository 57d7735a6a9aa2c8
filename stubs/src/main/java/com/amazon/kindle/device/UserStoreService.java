// Stands in for the device framework's class com.amazon.kindle.device.UserStoreService.
package com.amazon.kindle.device;

import com.amazon.ebook.util.log.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user store (/mnt/us): available to the device, or mounted by a computer over USB. Mounting and
 * unmounting are told to the listeners, on the caller's thread; a listener that fails is logged.
 */
public class UserStoreService {
    private static final Log LOG = Log.getLogger(UserStoreService.class.getSimpleName());
    private static final int STATE_AVAILABLE = 0;
    private static final int STATE_ABOUT_TO_UNMOUNT = 2;

    private final List<UserStoreListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean available = true;

    /**
     * Adds a listener of the user store.
     */
    public void a(UserStoreListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removes a listener of the user store.
     */
    public void b(UserStoreListener listener) {
        listeners.remove(listener);
    }

    /**
     * @return true while the store is the device's, false while a computer has it mounted
     */
    public boolean isAvailable() {
        return available;
    }

    /**
     * A computer mounts the store over USB: the listeners hear that it is about to leave the device. Nothing
     * happens if it is mounted already.
     */
    public void mount() {
        if (!available) {
            return;
        }
        available = false;
        fire(STATE_ABOUT_TO_UNMOUNT);
    }

    /**
     * The computer unmounts the store: the listeners hear that it is available again. Nothing happens if it is
     * not mounted.
     */
    public void unmount() {
        if (available) {
            return;
        }
        available = true;
        fire(STATE_AVAILABLE);
    }

    private void fire(int state) {
        UserStoreEvent event = new UserStoreEvent(UserStoreEvent.Event.hPb, state);
        for (UserStoreListener listener : listeners) {
            try {
                listener.a(event);
            } catch (RuntimeException e) {
                LOG.error("listener " + listener.getClass().getSimpleName() + " failed on state " + state, e);
            }
        }
    }
}
