/*
 * Checks which stat events the stats manager uploads as the player is driven on one shared,
 * signed-in device. events() reads every upload line of the stats command. Each test compares only
 * the events added after it began, so earlier uploads never count.
 */
package com.amazon.audible.sdk.stats.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.audible.sdk.stats.model.StatEvent;
import com.amazon.kindle.restricted.runtime.Device;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.BeforeClass;
import org.junit.Test;

public class StatsManagerServiceTest {
    /**
     * Shared across tests and never reset, so each test records how many events exist before it
     * acts.
     */
    private static Device device;

    @BeforeClass
    public static void startDevice() throws Exception {
        device = Device.start();
        device.run("signin ATVPDKIKX0DER");
        device.run("add B00AUDIO01 AUDI First Book");
        device.run("add B00AUDIO02 AUDI Second Book");
    }

    /** The stat events of the uploads that the web stand-in got, in order, as the stats command prints them. */
    private static List<JSONObject> events() {
        List<JSONObject> events = new ArrayList<>();
        // \R splits on any kind of line break.
        for (String line : device.run("stats").split("\\R")) {
            if (line.startsWith("stats upload ")) {
                // Every upload line must be a PUT to the stats events endpoint. Its JSON payload
                // starts at the first brace, and only the first entry of its stats array is kept.
                assertTrue(line, line.contains(": PUT /api.audible.com/1.0/stats/events {"));
                JSONObject payload = (JSONObject) JSONValue.parse(line.substring(line.indexOf('{')));
                events.add((JSONObject) ((JSONArray) payload.get("stats")).get(0));
            }
        }
        return events;
    }

    /** The stat events sent after the first ones. */
    private static List<JSONObject> sentSince(int before) {
        List<JSONObject> events = events();
        // Returns the tail starting at index before; for example, 5 events with before 3 gives the
        // last 2.
        return events.subList(before, events.size());
    }

    private static String number(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(text, matcher.find());
        return matcher.group(1);
    }

    @Test
    public void aPauseAfterListeningSendsStartListeningThenListening() throws Exception {
        device.run("load B00AUDIO01");
        int before = events().size();
        String playing = device.run("play");
        // Sleeps 200 ms past the minimum so that the Listening event qualifies.
        Thread.sleep(StatEvent.MIN_DURATION_MILLIS + 200);
        String paused = device.run("pause");

        List<JSONObject> sent = sentSince(before);
        assertEquals(sent.toString(), 2, sent.size());
        assertEquals("StartListening", sent.get(0).get("event_type"));
        JSONObject listening = sent.get(1);
        assertEquals("Listening", listening.get("event_type"));
        assertEquals("B00AUDIO01", listening.get("asin"));
        assertEquals(number(playing, "position (\\d+) of"), listening.get("event_start_position").toString());
        assertEquals(number(paused, "position (\\d+) of"), listening.get("event_end_position").toString());
        assertEquals(number(playing, "speed ([\\d.]+)"), listening.get("narration_speed").toString());
        SimpleDateFormat format = new SimpleDateFormat(StatEvent.DATE_FORMAT_SECONDS, Locale.US);
        // The timestamps are parsed with the seconds-precision format, and their difference must
        // still reach the minimum.
        long listened = format.parse((String) listening.get("event_end_timestamp")).getTime()
                - format.parse((String) listening.get("event_timestamp")).getTime();
        assertTrue(listening.toString(), listened >= StatEvent.MIN_DURATION_MILLIS);
    }

    @Test
    public void aPauseBeforeTheMinimumListeningTimeSendsNoListeningEvent() {
        device.run("load B00AUDIO01");
        int before = events().size();
        device.run("play");
        device.run("pause");

        List<JSONObject> sent = sentSince(before);
        // An immediate pause falls under the minimum, so only StartListening goes out.
        assertEquals(sent.toString(), 1, sent.size());
        assertEquals("StartListening", sent.get(0).get("event_type"));
    }

    @Test
    public void playingToTheEndSendsMarkAsFinished() throws Exception {
        device.run("load B00AUDIO02");
        device.run("speed 3");
        int before = events().size();
        device.run("play");
        // Playing 2.5 s at speed 3 is expected to reach the book's end, since MarkAsFinished is
        // asserted below.
        Thread.sleep(2500);
        // Resets the speed for the other tests on the shared device.
        device.run("speed 1");

        List<JSONObject> sent = sentSince(before);
        assertEquals(sent.toString(), 2, sent.size());
        assertEquals("StartListening", sent.get(0).get("event_type"));
        assertEquals("MarkAsFinished", sent.get(1).get("event_type"));
        assertEquals("B00AUDIO02", sent.get(1).get("asin"));
        // The finishing event carries the speed that was set before play, 3.0.
        assertEquals(3.0, (Double) sent.get(1).get("narration_speed"), 0.0);
    }

    @Test
    public void signedOutOrWithNoApiEndpointNothingIsSent() throws Exception {
        int before = events().size();
        try {
            device.run("signout");
            device.run("load B00AUDIO01");
            assertTrue(device.run("play").contains(", playing,"));
            String paused = device.run("pause");
            // While signed out, play and pause still work and report no failure.
            assertTrue(paused, paused.contains("not playing") && !paused.contains("failed"));
            // BusinessTranslations has the Audible API of the US, UK and German marketplaces only.
            device.run("signin A1VC38T7YXB528");
            assertTrue(device.run("play").contains(", playing,"));
            paused = device.run("pause");
            assertTrue(paused, paused.contains("not playing") && !paused.contains("failed"));
            // Neither the signed-out session nor the session in a marketplace without an API
            // endpoint added an upload.
            assertEquals(before, events().size());
        } finally {
            // Signs back in to the first marketplace so that later tests can upload.
            device.run("signin ATVPDKIKX0DER");
        }
    }
}
