// Stands in for the device framework's interface com.amazon.kindle.booklet.ChromeHeaderBarListener.
package com.amazon.kindle.booklet;

/**
 * Hears the buttons of the chrome header bar.
 */
public interface ChromeHeaderBarListener {
    void onHeaderBarEvent(ChromeHeaderBarEvent event);
}
