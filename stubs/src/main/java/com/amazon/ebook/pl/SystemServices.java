// Stands in for the device framework's class com.amazon.ebook.pl.SystemServices.
package com.amazon.ebook.pl;

import com.amazon.ebook.pl.service.DynamicConfigService;

/**
 * Access to the platform's system services.
 */
public class SystemServices {
    private final DynamicConfigService dynamicConfigService = new DynamicConfigService();

    public DynamicConfigService getDynamicConfigService() {
        return dynamicConfigService;
    }
}
