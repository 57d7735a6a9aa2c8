// Stands in for the device framework's class com.amazon.kindle.control.util.HouseholdUtils.
package com.amazon.kindle.control.util;

import com.amazon.kindle.profile.household.HouseholdService;
import com.amazon.kindle.restricted.runtime.Framework;

/**
 * Questions about the device's household.
 */
public final class HouseholdUtils {
    private HouseholdUtils() {
    }

    /**
     * @return true if the active profile of the household service is a child's
     */
    public static boolean isChildProfile() {
        HouseholdService household = Framework.getService(HouseholdService.class);
        return com.amazon.kindle.apps.util.HouseholdUtils.isChildProfile(
                household == null ? null : household.getActiveProfile());
    }
}
