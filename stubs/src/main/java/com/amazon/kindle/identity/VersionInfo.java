// Stands in for the device framework's interface com.amazon.kindle.identity.VersionInfo.
package com.amazon.kindle.identity;

/**
 * The device's software version, as the framework registers it.
 */
public interface VersionInfo {
}
