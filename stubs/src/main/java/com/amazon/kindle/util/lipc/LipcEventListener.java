// Stands in for the device framework's interface com.amazon.kindle.util.lipc.LipcEventListener.
package com.amazon.kindle.util.lipc;

/**
 * Hears LIPC events (the messages the device's services send each other).
 */
public interface LipcEventListener {
    void onLipcEvent(LipcEvent event);
}
