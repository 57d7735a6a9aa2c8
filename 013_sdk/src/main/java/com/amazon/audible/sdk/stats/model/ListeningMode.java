package com.amazon.audible.sdk.stats.model;

/**
 * This refers to the different listening modes of the request : "Online" or "Offline".
 */
public enum ListeningMode {
    ONLINE("Online"),
    OFFLINE("Offline");

    private final String value;

    private ListeningMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Matches the exact, case-sensitive value, so "online", an unknown value or null all return
     * null.
     */
    public static ListeningMode fromValue(final String value) {
        for (final ListeningMode type : values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
