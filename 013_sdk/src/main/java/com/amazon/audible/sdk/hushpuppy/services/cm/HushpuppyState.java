package com.amazon.audible.sdk.hushpuppy.services.cm;

/**
 * The states hushpuppy are in
 *
 */
public enum HushpuppyState {
    /**
     * When a user logs in in a companion mapping supported marketplace
     */
    SUPPORTED_MARKETPLACE_SIGN_IN,
    /**
     * When a user logs in in a Hushpuppy unsupported marketplace
     */
    UNSUPPPORTED_MARKETPLACE_SIGN_IN,
    /**
     * When a user signs out
     */
    SIGN_OUT,
}
