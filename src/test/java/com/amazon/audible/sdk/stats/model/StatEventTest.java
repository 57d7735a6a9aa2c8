/*
 * Checks the JSON that StatEvent writes for a Listening event. It also checks that an event must
 * have an end and last longer than StatEvent.MIN_DURATION_MILLIS before it can be built or
 * written.
 */
package com.amazon.audible.sdk.stats.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import org.json.simple.JSONValue;
import org.junit.Test;

public class StatEventTest {
    /** 2024-01-15T10:00:00Z */
    private static final Date START = new Date(1705312800000L);

    @Test
    public void aListeningEventWritesItsTimesInUtcWithItsZoneAndPositions() throws IOException {
        TimeZone berlin = TimeZone.getTimeZone("Europe/Berlin");
        TimeZone before = TimeZone.getDefault();
        // A non-UTC default zone shows that the timestamps are still written in UTC, while
        // local_timezone names the zone set on the event. The previous default is restored in
        // finally.
        TimeZone.setDefault(berlin);
        try {
            StatEvent event = new StatEvent.Builder().setAsin("B00AUDIO01").setAsinOwned(true)
                    .setPlayingImmersionReading(false).setNarrationSpeed(1.5f).setLengthOfBook(1800000L)
                    .setTimeZone(berlin).setStartTime(START).setEndTime(new Date(START.getTime() + 60000))
                    .setStartPosition(1000L).setEndPosition(61000L).setVersionOfApp("5.16.2")
                    .setContentDiscoverySources(Collections.singletonList(new ContentDiscoverySource("Library")))
                    .build();

            // Both sides are parsed, so key order does not matter. The expected store, event_type
            // and delivery_type were never set on the builder.
            assertEquals(JSONValue.parse("{\"store\":\"Audible\",\"event_type\":\"Listening\",\"asin\":\"B00AUDIO01\","
                    + "\"asin_owned\":true,\"playing_immersion_reading\":false,\"narration_speed\":1.5,"
                    + "\"length_of_book\":1800000,\"delivery_type\":\"Download\","
                    + "\"event_timestamp\":\"2024-01-15T10:00:00Z\",\"event_end_timestamp\":\"2024-01-15T10:01:00Z\","
                    + "\"version_of_app\":\"5.16.2\",\"local_timezone\":\"Europe/Berlin\","
                    + "\"content_discovery_source\":[{\"source\":\"Library\"}],"
                    + "\"event_start_position\":1000,\"event_end_position\":61000}"),
                    JSONValue.parse(event.toJson().toJSONString()));
        } finally {
            TimeZone.setDefault(before);
        }
    }

    @Test
    public void aListeningEventNeedsMoreThanTheMinimumTimeAndAnEnd() {
        StatEvent.Builder builder = new StatEvent.Builder().setAsin("B00AUDIO01").setStartTime(START);
        // An event lasting exactly the minimum is too short, so build returns null.
        assertNull(builder.setEndTime(new Date(START.getTime() + StatEvent.MIN_DURATION_MILLIS)).build());

        // With no end time, the builder still returns an event.
        StatEvent event = builder.setEndTime(null).build();
        // The same too-short end is refused here and not kept, as the failing toJson call below
        // shows.
        assertFalse(event.setEndTimeIfValid(new Date(START.getTime() + StatEvent.MIN_DURATION_MILLIS)));
        try {
            event.toJson();
            // Thrown inside the try, but it is not an IOException, so it escapes the catch and
            // fails the test.
            throw new AssertionError("a Listening event with no end was written");
        } catch (IOException e) {
            assertEquals("eventStopTime required", e.getMessage());
        }
        assertTrue(event.setEndTimeIfValid(new Date(START.getTime() + StatEvent.MIN_DURATION_MILLIS + 1)));
    }
}
