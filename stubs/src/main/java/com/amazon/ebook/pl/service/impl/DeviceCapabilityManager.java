// Stands in for the device framework's class com.amazon.ebook.pl.service.impl.DeviceCapabilityManager.
package com.amazon.ebook.pl.service.impl;

import com.amazon.ebook.pl.service.DeviceCapability;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The device's capabilities. This device has audio unless the start says otherwise.
 */
public final class DeviceCapabilityManager implements DeviceCapability {
    private static final DeviceCapabilityManager INSTANCE = new DeviceCapabilityManager();

    private final Set<String> capabilities = new CopyOnWriteArraySet<>();

    private DeviceCapabilityManager() {
        capabilities.add("audio");
    }

    public static DeviceCapabilityManager getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean hasCapability(String capability) {
        return capabilities.contains(capability);
    }

    /**
     * Gives the device a capability or takes it away, as its hardware has it or not.
     */
    public void setCapability(String capability, boolean present) {
        if (present) {
            capabilities.add(capability);
        } else {
            capabilities.remove(capability);
        }
    }
}
