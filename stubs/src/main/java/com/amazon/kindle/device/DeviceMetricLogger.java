// Stands in for the device framework's class com.amazon.kindle.device.DeviceMetricLogger.
package com.amazon.kindle.device;

import com.amazon.ebook.util.log.Log;

import java.util.Map;

/**
 * The device's metrics upload. Metrics go to the debug log; nothing is uploaded.
 */
public final class DeviceMetricLogger {
    private static final Log LOG = Log.getLogger("DeviceMetricLogger");

    private DeviceMetricLogger() {
    }

    public static void logMetric(String namespace, String category, String name, int value, Map data,
                                 int metricType, int unit) {
        if (Log.isDebugEnabled()) {
            LOG.debug(namespace + "/" + category + "/" + name + "=" + value + (data == null ? "" : " " + data));
        }
    }
}
