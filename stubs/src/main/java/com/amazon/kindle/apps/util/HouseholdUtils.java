// Stands in for the device framework's class com.amazon.kindle.apps.util.HouseholdUtils.
package com.amazon.kindle.apps.util;

import com.amazon.kindle.profile.Profile;

/**
 * Questions of the reader's apps about household profiles.
 */
public final class HouseholdUtils {
    private HouseholdUtils() {
    }

    /**
     * @return true if the profile is a child's
     */
    public static boolean isChildProfile(Profile profile) {
        return profile != null && profile.getHouseholdRole() == Profile.HouseholdRole.CHILD;
    }
}
