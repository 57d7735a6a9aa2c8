// Stands in for the device framework's interface com.amazon.kindle.webservices.registration.RegistrationListener.
package com.amazon.kindle.webservices.registration;

/**
 * Hears changes of the device's registration.
 */
public interface RegistrationListener {
    void onRegistrationInfoChanged(RegistrationEvent event);
}
