package com.amazon.audible.sdk.hushpuppy.services.cm.impl;

import com.amazon.ebook.pl.service.DynamicConfigService;
import com.amazon.ebook.pl.util.StringUtils;

/**
 * This class provides helper methods to the {@link CompanionMappingService}.
 *
 */
public final class CompanionMappingServiceHelper {

    /**
     * Stored values are found only by this exact key string. Changing it leaves existing values
     * unread, and every device then reads 0, as if it had never received a response.
     */
    private static final String LAST_RESPONSE_TIME_KEY = "audible.last.companion.mapping.resonse.time";

    /**
     * Sets the dynamic config value of last response time.
     *
     * @param systemServicesService
     *            the service to use for the last checked timestamp.
     * @param responseTime
     *            the value to use as the last checked time.
     * */
    public static synchronized void setLastResponseTime(final DynamicConfigService systemServicesService, final long responseTime) {
        // A null service silently skips the write.
        if (systemServicesService != null) {
            systemServicesService.setDynamicConfigValue(LAST_RESPONSE_TIME_KEY, String.valueOf(responseTime));
        }
    }

    /**
     * Gets the dynamic config value of last checked time.
     *
     * @param systemServicesService
     *            the service to use for the last checked timestamp.
     * @return the value of last checked time.
     * */
    public static synchronized long getLastResponseTime(final DynamicConfigService systemServicesService) {
        if (systemServicesService == null) {
            return 0;
        }
        final String lastResponseTimeValue = systemServicesService.getDynamicConfigValue(LAST_RESPONSE_TIME_KEY);
        if (StringUtils.isNullOrEmpty(lastResponseTimeValue)) {
            return 0;
        }
        // A non-numeric stored value makes Long.valueOf throw NumberFormatException to the caller.
        return Long.valueOf(lastResponseTimeValue);
    }
}
