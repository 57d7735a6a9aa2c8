// Stands in for the device framework's class com.amazon.kindle.profile.household.HouseholdService.
package com.amazon.kindle.profile.household;

import com.amazon.ebook.util.log.Log;
import com.amazon.kindle.profile.Profile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's household: the active profile, and events to listeners when it is switched. A listener that
 * fails is logged; the others still hear the event.
 */
public class HouseholdService {
    private static final Log LOG = Log.getLogger(HouseholdService.class.getSimpleName());

    private final List<HouseholdListener> listeners = new CopyOnWriteArrayList<>();
    private volatile Profile activeProfile;

    public HouseholdService(Profile activeProfile) {
        this.activeProfile = activeProfile;
    }

    public Profile getActiveProfile() {
        return activeProfile;
    }

    public String getActiveProfileId() {
        return activeProfile == null ? null : activeProfile.aQu();
    }

    public void addHouseholdListener(HouseholdListener listener) {
        listeners.add(listener);
    }

    /**
     * Switches the active profile, as the device's profile picker does.
     */
    public void switchProfile(Profile profile) {
        Profile previous = activeProfile;
        fire(new HouseholdProfileSwitchEvent(HouseholdEvent.Event.PROFILE_SWITCHING, profile, previous));
        activeProfile = profile;
        fire(new HouseholdProfileSwitchEvent(HouseholdEvent.Event.PROFILE_SWITCHED, profile, previous));
        fire(new HouseholdProfileSwitchEvent(HouseholdEvent.Event.PROFILE_SWITCH_COMPLETED, profile, previous));
    }

    private void fire(HouseholdEvent event) {
        for (HouseholdListener listener : listeners) {
            try {
                listener.onHouseholdEvent(event);
            } catch (RuntimeException e) {
                LOG.error("listener " + listener.getClass().getSimpleName() + " failed on " + event.getEvent(), e);
            }
        }
    }
}
