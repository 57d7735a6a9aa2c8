// Stands in for the device framework's class com.amazon.kindle.device.DeviceMetricLogger.
package com.amazon.kindle.device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Records the device metrics that would be uploaded; they can be listed.
 */
public final class DeviceMetricLogger {
    private static final List<String> LOGGED = Collections.synchronizedList(new ArrayList<String>());

    private DeviceMetricLogger() {
    }

    public static void logMetric(String namespace, String category, String name, int value, Map data,
                                 int metricType, int unit) {
        LOGGED.add(namespace + "/" + category + "/" + name + "=" + value + (data == null ? "" : " " + data));
    }

    /**
     * @return the metrics logged so far
     */
    public static List<String> logged() {
        synchronized (LOGGED) {
            return new ArrayList<>(LOGGED);
        }
    }
}
