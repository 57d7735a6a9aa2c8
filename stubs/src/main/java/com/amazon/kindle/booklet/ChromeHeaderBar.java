// Stands in for the device framework's class com.amazon.kindle.booklet.ChromeHeaderBar.
package com.amazon.kindle.booklet;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The bar at the top of the device's screen. Its listeners hear the buttons pressed on it.
 */
public class ChromeHeaderBar {
    private final CopyOnWriteArrayList<ChromeHeaderBarListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Adds a listener of the bar's buttons; a listener already added is not added twice.
     */
    public void addListener(ChromeHeaderBarListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(ChromeHeaderBarListener listener) {
        listeners.remove(listener);
    }

    /**
     * Presses a button of the bar, as the user does: each listener hears it.
     */
    public void press(ChromeHeaderBarEvent.Event button) {
        ChromeHeaderBarEvent event = new ChromeHeaderBarEvent(button);
        for (ChromeHeaderBarListener listener : listeners) {
            listener.onHeaderBarEvent(event);
        }
    }
}
