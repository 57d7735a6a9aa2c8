// Stands in for the device framework's class com.amazon.kindle.control.util.HouseholdUtils.
package com.amazon.kindle.control.util;

import com.amazon.kindle.profile.Profile;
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
        Profile active = household == null ? null : household.getActiveProfile();
        return active != null && active.getHouseholdRole() == Profile.HouseholdRole.CHILD;
    }
}
