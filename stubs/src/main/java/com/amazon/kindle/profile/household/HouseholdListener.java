// Stands in for the device framework's interface com.amazon.kindle.profile.household.HouseholdListener.
package com.amazon.kindle.profile.household;

/**
 * Hears the household service's events.
 */
public interface HouseholdListener {
    void onHouseholdEvent(HouseholdEvent event);
}
