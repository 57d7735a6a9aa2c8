package com.amazon.audible.platform.sdk.jit;

/**
 * Single membership query with no user argument, so the user is implicit.
 */
public interface AudibleJit {

    /**
     * Does the user have an active Audible membership or not.
     * 
     * @return True if the user has an active Audible membership, False otherwise.
     */
    boolean hasActiveAudibleMembership();
}
