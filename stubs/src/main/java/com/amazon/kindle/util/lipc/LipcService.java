// Stands in for the device framework's class com.amazon.kindle.util.lipc.LipcService.
package com.amazon.kindle.util.lipc;

/**
 * The device's LIPC messaging, kept in this process.
 */
public final class LipcService {
    private static final LipcService INSTANCE = new LipcService();

    private final LipcSource defaultSource = new LipcSource();

    private LipcService() {
    }

    public static LipcService getInstance() {
        return INSTANCE;
    }

    /**
     * @return the process's connection to LIPC
     */
    public LipcSource getDefaultSource() {
        return defaultSource;
    }
}
