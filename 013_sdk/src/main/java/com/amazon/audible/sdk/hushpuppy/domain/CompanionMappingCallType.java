package com.amazon.audible.sdk.hushpuppy.domain;

/**
 * Type of call made to the companion api models
 *
 */
public enum CompanionMappingCallType {
    /**
     * Only these two call kinds exist, so a switch over this enum needs just these cases.
     */
    FULL,
    INCREMENTAL;
}
