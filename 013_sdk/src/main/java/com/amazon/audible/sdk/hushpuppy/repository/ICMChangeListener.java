package com.amazon.audible.sdk.hushpuppy.repository;

import com.amazon.audible.sdk.hushpuppy.domain.CompanionMappingCallType;

/**
 *  Client components can implement this interface
 *  to be updated about changes in the CompanionMappings
 *
 */
public interface ICMChangeListener {

    /**
     * HushpuppyCCDbSynchronizer ignores this callback and starts its catalog sync from
     * onCompanionMappingCallType.
     */
    void onChangeEvent(CMChangeEvent event);

    void onCompanionMappingCallType(CompanionMappingCallType type);
}
