// Stands in for the device framework's class com.amazon.kindle.util.osgi.AbstractSimpleService.
package com.amazon.kindle.util.osgi;

/**
 * A service of the framework: the registry starts it, and calls {@link #dependenciesSatisfied()} once every
 * class that {@link #getDependencies()} names is registered.
 */
public abstract class AbstractSimpleService implements ServiceAccessor {

    /**
     * @return the service classes this service needs before it is started
     */
    protected Class<?>[] getDependencies() {
        return new Class<?>[0];
    }

    /**
     * Called by the registry once every dependency is registered.
     */
    protected abstract void dependenciesSatisfied();

    @Override
    public <T> T getService(Class<T> serviceClass) {
        return ServiceRegistry.getService(serviceClass);
    }

    /**
     * Registers this service under the given class.
     */
    protected void registerAs(Class<?> serviceClass) {
        ServiceRegistry.register(serviceClass, this);
    }
}
