package com.amazon.audible.sdk.hushpuppy.services.cm;

/**
 * Listen to Hushpuppy states and react to them.
 *
 */
public interface HushpuppyStateChangeListener {

    /**
     * On a state change, it will call this
     * @param companionMappingState
     * The new Companion Mapping State
     */
    void onStateChanged(final HushpuppyState companionMappingState);
}
