// Stands in for the device framework's class com.amazon.kindle.restricted.device.ApplicationRegistry.
package com.amazon.kindle.restricted.device;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device's registry of apps: which app handles what, by kind of entry (e.g. "application") and key (e.g. a
 * MIME type as "MT:audio/vnd.audible.aax").
 */
public class ApplicationRegistry {
    private final Map<String, String> entries = new ConcurrentHashMap<>();

    /**
     * Registers the app that handles a key, as an app's installation does.
     */
    public void register(String type, String key, String app) {
        entries.put(type + '\n' + key, app);
    }

    /**
     * @return the app registered for the key, or null
     */
    public String lookup(String type, String key) {
        return entries.get(type + '\n' + key);
    }

    /**
     * @return the file extension registered for a MIME type (kind "extension", key "MT:" and the type), or null
     */
    public String getExtension(String mimeType) {
        return lookup("extension", "MT:" + mimeType);
    }
}
