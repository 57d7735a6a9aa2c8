// Stands in for the device framework's class com.amazon.kindle.restricted.identity.VersionManager.
package com.amazon.kindle.restricted.identity;

import com.amazon.kindle.identity.VersionInfo;

/**
 * Knows the version of the device's software.
 */
public class VersionManager implements VersionInfo {
    private final String softwareVersion;

    public VersionManager(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    /**
     * @return the version of the device's software
     */
    public String getSoftwareVersion() {
        return softwareVersion;
    }
}
