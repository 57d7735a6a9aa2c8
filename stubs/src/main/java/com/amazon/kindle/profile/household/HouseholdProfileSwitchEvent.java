// Stands in for the device framework's class com.amazon.kindle.profile.household.HouseholdProfileSwitchEvent.
package com.amazon.kindle.profile.household;

import com.amazon.kindle.profile.Profile;

/**
 * A profile switch: the new profile and the one before it.
 */
public class HouseholdProfileSwitchEvent extends HouseholdEvent {
    private final Profile profile;
    private final Profile previousProfile;

    public HouseholdProfileSwitchEvent(Event event, Profile profile, Profile previousProfile) {
        super(event, profile);
        this.profile = profile;
        this.previousProfile = previousProfile;
    }

    public Profile getProfile() {
        return profile;
    }

    public Profile getPreviousProfile() {
        return previousProfile;
    }
}
