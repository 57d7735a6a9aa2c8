package com.amazon.audible.sdk.stats.model;

import java.io.IOException;

import org.json.simple.JSONObject;

/**
 * An interface for getting a JSON representation of an object.
 */
public interface IJSONConvertible {
    /**
     * Implementations may throw IOException when required fields are missing, as StatEvent does.
     */
    JSONObject toJson() throws IOException;
}
