/*
 * Unchecked exception for profile switching and deletion. Its four constructors pass the message
 * and cause straight to RuntimeException, so callers are not forced to catch it.
 */
package com.amazon.audible.sdk.profile.household;

/**
 * Exception thrown by AudibleHouseholdManagementService
 */
public class AudibleHouseholdManagementServiceException extends RuntimeException {

    public AudibleHouseholdManagementServiceException() {
        super();
    }

    public AudibleHouseholdManagementServiceException(String message) {
        super(message);
    }

    public AudibleHouseholdManagementServiceException(String message, Throwable ex) {
        super(message, ex);
    }

    public AudibleHouseholdManagementServiceException(Throwable ex) {
        super(ex);
    }
}
