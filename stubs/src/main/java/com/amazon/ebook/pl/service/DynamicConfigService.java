// Stands in for the device framework's class com.amazon.ebook.pl.service.DynamicConfigService.
package com.amazon.ebook.pl.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device's store of configuration values pushed at run time.
 */
public class DynamicConfigService {
    private final Map<String, String> values = new ConcurrentHashMap<>();

    /**
     * @return the value under the key, or null
     */
    public String getDynamicConfigValue(String key) {
        return values.get(key);
    }

    public void setDynamicConfigValue(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
