// Stands in for the device framework's class com.amazon.kindle.webservices.registration.AmazonRegistrationService.
package com.amazon.kindle.webservices.registration;

import com.amazon.ebook.util.log.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's Amazon account registration: registered or not, and the account. A listener that fails is logged;
 * the others still hear the change.
 */
public class AmazonRegistrationService {
    private static final Log LOG = Log.getLogger(AmazonRegistrationService.class.getSimpleName());

    /**
     * The registered account.
     */
    public static class Account {
        private final String marketplace;
        private final String customerIdentifier;
        private final String registrationDetail;

        /**
         * @param registrationDetail the name under which this device is registered to the account
         */
        public Account(String marketplace, String customerIdentifier, String registrationDetail) {
            this.marketplace = marketplace;
            this.customerIdentifier = customerIdentifier;
            this.registrationDetail = registrationDetail;
        }

        public String getMarketplace() {
            return marketplace;
        }

        public String getCustomerIdentifier() {
            return customerIdentifier;
        }

        public String getRegistrationDetail() {
            return registrationDetail;
        }
    }

    private final List<RegistrationListener> listeners = new CopyOnWriteArrayList<>();
    private volatile Account account;

    public boolean isRegistered() {
        return account != null;
    }

    public Account getAccount() {
        return account;
    }

    public void addRegistrationListener(RegistrationListener listener) {
        listeners.add(listener);
    }

    /**
     * Registers the device to an account, as signing in on the device does, and tells the listeners.
     */
    public void register(Account newAccount) {
        account = newAccount;
        fire(RegistrationEvent.RegistrationEventType.REGISTERED);
    }

    /**
     * Deregisters the device, as signing out does, and tells the listeners.
     */
    public void deregister() {
        account = null;
        fire(RegistrationEvent.RegistrationEventType.DEREGISTERED);
    }

    private void fire(RegistrationEvent.RegistrationEventType type) {
        RegistrationEvent event = new RegistrationEvent(type);
        for (RegistrationListener listener : listeners) {
            try {
                listener.onRegistrationInfoChanged(event);
            } catch (RuntimeException e) {
                LOG.error("listener " + listener.getClass().getSimpleName() + " failed on " + type, e);
            }
        }
    }
}
