// Stands in for the device framework's class
// com.amazon.kindle.restricted.webservices.authentication.TokenAuthenticationService.
package com.amazon.kindle.restricted.webservices.authentication;

import com.amazon.kindle.webservices.registration.AmazonRegistrationService;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Signs requests for the registered account. The sign-in service is not rebuilt: the headers name the account
 * and profile; no token is checked anywhere.
 */
public class TokenAuthenticationService {
    private final AmazonRegistrationService registrationService;

    public TokenAuthenticationService(AmazonRegistrationService registrationService) {
        this.registrationService = registrationService;
    }

    /**
     * @return the headers that authenticate the request, or null when the device is not registered
     */
    public Map<String, String> getAuthenticationHeaders(URL url, String method, byte[] body, String profileId) {
        AmazonRegistrationService.Account account = registrationService.getAccount();
        if (account == null) {
            return null;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("x-adp-token", account.getCustomerIdentifier() + "/" + profileId);
        headers.put("x-adp-signature", Integer.toHexString((method + url).hashCode()));
        return headers;
    }
}
