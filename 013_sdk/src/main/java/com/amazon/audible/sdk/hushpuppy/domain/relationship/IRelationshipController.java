/*
 * Folds four listener contracts into one controller type with a start and shutdown lifecycle. An
 * implementation must handle every callback that each extended interface declares.
 */
package com.amazon.audible.sdk.hushpuppy.domain.relationship;

import com.amazon.audible.sdk.hushpuppy.services.pfm.WSMarketplaceServiceListener;
import com.amazon.kindle.booklet.ChromeHeaderBarListener;
import com.amazon.kindle.profile.household.HouseholdListener;
import com.amazon.kindle.webservices.registration.RegistrationListener;

/**
 * Listens for marketplace, chrome header bar, household and registration events.
 *
 */
public interface IRelationshipController extends WSMarketplaceServiceListener, ChromeHeaderBarListener,
    HouseholdListener, RegistrationListener {
    void start();
    void shutdown();
}
