package com.amazon.audible.sdk.profile.household;

import com.amazon.kindle.profile.Profile;

/**
 * Service to manage activities around users in a Amazon Household profile.
 */
public interface AudibleHouseholdManagementService {

    /**
     * Invoked when a user switches profile. The service saves the previous profile's databases and restores the ones belonging to the new profile.
     * @param newProfile the profile the user is switching to.
     * @param previousProfile the current profile that the user is on.
     * @throws AudibleHouseholdManagementServiceException if a profile is null or a database could not be saved
     */
    void switchProfile(final Profile newProfile, final Profile previousProfile) throws AudibleHouseholdManagementServiceException;

    /**
     * Invoked when a amazon profile is deleted. The service deletes the profile's saved Audible database file
     * @param profileId the profileId of the deleted profile
     * @throws AudibleHouseholdManagementServiceException if the profileId is empty or the default profile
     */
    void deleteProfile(final String profileId) throws AudibleHouseholdManagementServiceException;
}
