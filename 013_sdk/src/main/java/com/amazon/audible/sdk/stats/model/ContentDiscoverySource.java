package com.amazon.audible.sdk.stats.model;

import org.json.simple.JSONObject;

/**
 * Where the user discovered the content listened to, sent in the list of a stats event.
 */
public class ContentDiscoverySource implements IJSONConvertible {
    private static final String SOURCE_KEY = "source";

    private final String source;

    public ContentDiscoverySource(final String source) {
        this.source = source;
    }

    @Override
    public JSONObject toJson() {
        final JSONObject ret = new JSONObject();
        ret.put(SOURCE_KEY, this.source);
        return ret;
    }
}
