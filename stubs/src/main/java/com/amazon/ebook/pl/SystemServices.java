// Stands in for the device framework's class com.amazon.ebook.pl.SystemServices.
package com.amazon.ebook.pl;

import com.amazon.ebook.pl.service.DynamicConfigService;
import com.amazon.ebook.pl.service.URLBuilder;

/**
 * Access to the platform's system services.
 */
public class SystemServices {
    private final DynamicConfigService dynamicConfigService = new DynamicConfigService();
    private final URLBuilder urlBuilder = new URLBuilder();

    public DynamicConfigService getDynamicConfigService() {
        return dynamicConfigService;
    }

    public URLBuilder getURLBuilder() {
        return urlBuilder;
    }
}
