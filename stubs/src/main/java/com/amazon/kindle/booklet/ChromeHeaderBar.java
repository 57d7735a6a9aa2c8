// Stands in for the device framework's class com.amazon.kindle.booklet.ChromeHeaderBar.
package com.amazon.kindle.booklet;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The bar at the top of the device's screen. Its listeners hear the buttons pressed on it; the messages it shows
 * go to the screen it was given.
 */
public class ChromeHeaderBar {
    private final CopyOnWriteArrayList<ChromeHeaderBarListener> listeners = new CopyOnWriteArrayList<>();
    private final Consumer<String> screen;

    /**
     * @param screen shows a message of the bar, as "TITLE: MESSAGE"
     */
    public ChromeHeaderBar(Consumer<String> screen) {
        this.screen = screen;
    }

    /**
     * Shows a message in the bar for a while.
     *
     * @param title the title of the one who shows it
     * @param timeoutMillis how long it stays
     * @param flags how it is shown (0: plain)
     * @param message the message
     * @throws ChromeException when there is no message to show
     */
    public void a(String title, int timeoutMillis, int flags, String message) throws ChromeException {
        if (message == null || message.isEmpty()) {
            throw new ChromeException("no message to show");
        }
        screen.accept(title + ": " + message);
    }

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
