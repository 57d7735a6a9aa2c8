// Stands in for the device framework's class com.amazon.kindle.util.AudiblePreferences.
package com.amazon.kindle.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device's Audible preferences, e.g. the mode (EBOK: reading) of a book, by its ASIN.
 */
public final class AudiblePreferences {
    private static final AudiblePreferences INSTANCE = new AudiblePreferences();

    private final Map<String, String> properties = new ConcurrentHashMap<>();

    private AudiblePreferences() {
    }

    public static AudiblePreferences getInstance() {
        return INSTANCE;
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    /**
     * @return the value set for the key, or null
     */
    public String getProperty(String key) {
        return properties.get(key);
    }
}
