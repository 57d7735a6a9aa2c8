// Stands in for the device framework's service registry (the OSGi-like container that loads the services).
package com.amazon.kindle.util.osgi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers services by class and starts each {@link AbstractSimpleService} once its dependencies are there.
 */
public final class ServiceRegistry {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();
    private static final List<AbstractSimpleService> WAITING = new ArrayList<>();

    private ServiceRegistry() {
    }

    public static <T> T getService(Class<T> serviceClass) {
        return serviceClass.cast(SERVICES.get(serviceClass));
    }

    public static void register(Class<?> serviceClass, Object service) {
        SERVICES.put(serviceClass, service);
        startReady();
    }

    /**
     * Hands a service to the registry, which calls its dependenciesSatisfied() once its dependencies are registered.
     */
    public static void start(AbstractSimpleService service) {
        synchronized (WAITING) {
            WAITING.add(service);
        }
        startReady();
    }

    /**
     * @return the simple names of the registered service classes, sorted
     */
    public static List<String> registered() {
        List<String> names = new ArrayList<>();
        for (Class<?> c : SERVICES.keySet()) {
            names.add(c.getSimpleName());
        }
        java.util.Collections.sort(names);
        return names;
    }

    /**
     * @return the services still waiting for a dependency
     */
    public static List<AbstractSimpleService> waiting() {
        synchronized (WAITING) {
            return new ArrayList<>(WAITING);
        }
    }

    private static void startReady() {
        AbstractSimpleService ready;
        while ((ready = takeReady()) != null) {
            ready.dependenciesSatisfied();
        }
    }

    private static AbstractSimpleService takeReady() {
        synchronized (WAITING) {
            for (AbstractSimpleService service : WAITING) {
                Class<?>[] dependencies = service.getDependencies();
                if (dependencies == null || Arrays.stream(dependencies).allMatch(SERVICES::containsKey)) {
                    WAITING.remove(service);
                    return service;
                }
            }
            return null;
        }
    }
}
