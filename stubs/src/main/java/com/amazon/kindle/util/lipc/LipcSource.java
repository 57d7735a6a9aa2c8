// Stands in for the device framework's class com.amazon.kindle.util.lipc.LipcSource.
package com.amazon.kindle.util.lipc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A connection to LIPC, through which the device's services are reached by name.
 */
public class LipcSource {
    private final Map<String, LipcTarget> targets = new ConcurrentHashMap<>();

    LipcSource() {
    }

    /**
     * @return the service of the given name (the same object for the same name)
     */
    public LipcTarget getTarget(String name) {
        return targets.computeIfAbsent(name, LipcTarget::new);
    }
}
