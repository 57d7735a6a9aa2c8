// Stands in for the device framework's interface com.amazon.ebook.pl.service.DeviceCapability.
package com.amazon.ebook.pl.service;

/**
 * What the device has (e.g. "audio": a headphone or speaker output).
 */
public interface DeviceCapability {

    /**
     * @return whether the device has the named capability
     */
    boolean hasCapability(String capability);
}
