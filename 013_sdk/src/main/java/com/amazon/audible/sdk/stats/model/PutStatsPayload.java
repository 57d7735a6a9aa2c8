/*
 * Wraps an array of stat events into one JSON object whose "stats" key holds each event's own
 * JSON, in array order.
 */
package com.amazon.audible.sdk.stats.model;

import java.io.IOException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Represents the payload of a put stats request: a list of stat events.
 */
public class PutStatsPayload implements IJSONConvertible {

    public static final String STATS_KEY = "stats";

    private final StatEvent[] events;

    public PutStatsPayload(final StatEvent[] events) {
        // A null array becomes empty, so toJson then yields {"stats":[]}. A non-null array is kept
        // as given, not copied.
        if (events == null) {
            this.events = new StatEvent[0];
        } else {
            this.events = events;
        }
    }

    @Override
    public JSONObject toJson() throws IOException {
        final JSONObject ret = new JSONObject();
        final JSONArray evt_arr = new JSONArray();
        for (final StatEvent event : events) {
            evt_arr.add(event.toJson());
        }
        ret.put(STATS_KEY, evt_arr);
        return ret;
    }

    @Override
    public String toString() {
        // Returns an empty string when any event fails to serialize, for example one without an
        // asin.
        try {
            return toJson().toJSONString();
        } catch (final IOException e) {
            return "";
        }
    }

}
