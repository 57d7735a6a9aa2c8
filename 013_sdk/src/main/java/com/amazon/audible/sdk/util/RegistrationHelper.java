/*
 * Reads account details through an AmazonRegistrationService that may be null. Every getter guards
 * against a null service and a null account, returning null or false instead of throwing.
 */
package com.amazon.audible.sdk.util;

import com.amazon.kindle.webservices.registration.AmazonRegistrationService;

public class RegistrationHelper {

    private final AmazonRegistrationService registrationService;

    public RegistrationHelper(AmazonRegistrationService registrationService) {
        this.registrationService = registrationService;
    }

    /**
     * Unlike the other getters, this also requires isRegistered(), so an account present on an
     * unregistered service still yields a null marketplace.
     */
    public String getCurrentMarketplace() {
        String marketplace = null;

        if (registrationService != null) {
            if (registrationService.isRegistered()) {
                if (registrationService.getAccount() != null) {
                    marketplace = registrationService.getAccount().getMarketplace();
                }
            }
        }

        return marketplace;
    }

    /**
     * True whenever the service is present and returns an account, with no isRegistered() check.
     */
    public boolean hasRegistrationInfo() {
        boolean result = false;

        if (registrationService != null) {
            result = (registrationService.getAccount() != null);
        }

        return result;
    }

    public String getCustomerIdentifier() {
        String result = null;
        if (registrationService != null) {
            if (registrationService.getAccount() != null) {
                result = registrationService.getAccount().getCustomerIdentifier();
            }
        }
        return result;
    }

    public String getRegistrationDetail() {
        String result = null;
        if (registrationService != null) {
            if (registrationService.getAccount() != null) {
                result = registrationService.getAccount().getRegistrationDetail();
            }
        }
        return result;
    }
}
