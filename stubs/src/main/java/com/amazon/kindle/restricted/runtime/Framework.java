// Stands in for the device framework's class com.amazon.kindle.restricted.runtime.Framework.
package com.amazon.kindle.restricted.runtime;

import com.amazon.kindle.util.osgi.ServiceRegistry;

/**
 * Static access to the framework's services.
 */
public final class Framework {
    private Framework() {
    }

    public static <T> T getService(Class<T> serviceClass) {
        return ServiceRegistry.getService(serviceClass);
    }
}
