// Stands in for the device framework's interface com.amazon.kindle.util.osgi.ServiceAccessor.
package com.amazon.kindle.util.osgi;

/**
 * Looks up services registered in the framework.
 */
public interface ServiceAccessor {
    <T> T getService(Class<T> serviceClass);
}
