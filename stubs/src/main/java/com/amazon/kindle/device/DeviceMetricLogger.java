// Stands in for the device framework's class com.amazon.kindle.device.DeviceMetricLogger.
package com.amazon.kindle.device;

import com.amazon.ebook.util.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's metrics upload. Metrics are kept and go to the debug log; nothing is uploaded.
 */
public final class DeviceMetricLogger {
    private static final Log LOG = Log.getLogger("DeviceMetricLogger");
    private static final List<String> LOGGED = new CopyOnWriteArrayList<>();

    private DeviceMetricLogger() {
    }

    public static void logMetric(String namespace, String category, String name, int value, Map data,
                                 int metricType, int unit) {
        LOGGED.add(category + "/" + name);
        if (Log.isDebugEnabled()) {
            LOG.debug(namespace + "/" + category + "/" + name + "=" + value + (data == null ? "" : " " + data));
        }
    }

    /**
     * @return the metrics logged so far, oldest first, each as category/name
     */
    public static List<String> getLogged() {
        return new ArrayList<>(LOGGED);
    }
}
