// Stands in for the device framework's class com.amazon.kindle.profile.Profile.
package com.amazon.kindle.profile;

/**
 * A household profile of the device: its id and role.
 */
public class Profile {
    /**
     * The role of a profile in the household.
     */
    public enum HouseholdRole {
        ADULT, CHILD
    }

    private final String id;
    private final HouseholdRole role;

    public Profile(String id, HouseholdRole role) {
        this.id = id;
        this.role = role;
    }

    /**
     * @return the profile's id
     */
    public String aQu() {
        return id;
    }

    public HouseholdRole getHouseholdRole() {
        return role;
    }
}
