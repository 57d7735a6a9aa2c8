/*
 * Tests for the audiobook player drive one started device through text commands and check its
 * replies, either by substring or by pulling numbers out of them with a regex. The device is
 * started once for the whole class with two titles added, so state such as speed and saved
 * positions carries from one test to the next. Positions are read from the "status", "pause" and
 * "lph" replies and compared across calls.
 */
package com.amazon.audible.sdk.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.audible.sdk.metrics.AudioServiceMetrics;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.kindle.profile.Profile;
import com.amazon.kindle.profile.household.HouseholdService;
import com.amazon.kindle.restricted.runtime.Device;
import com.amazon.kindle.restricted.runtime.Framework;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayerTest {
    private static Device device;

    @BeforeClass
    public static void startDevice() throws Exception {
        device = Device.start();
        device.run("add B00AUDIO01 AUDI First Book");
        device.run("add B00AUDIO02 AUDI Second Book");
    }

    /**
     * Returns the first capture group of the first match as an int; the regex must capture digits,
     * and a reply without a match fails the test with the whole reply as its message before
     * group(1) is read.
     */
    private static int number(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(text, matcher.find());
        return Integer.parseInt(matcher.group(1));
    }

    @Test
    public void playPausesAtTheSavedPositionAndLoadsFromThere() throws Exception {
        device.run("load B00AUDIO01");
        assertTrue(device.run("play").contains("playing"));
        Thread.sleep(1500);
        int playing = number(device.run("status"), "position (\\d+) of");
        assertTrue(playing > 0);

        // The pause reply reports where playback stopped, which can only be at or after the
        // earlier status reading because time passed in between.
        int saved = number(device.run("pause"), "position (\\d+) of");
        assertTrue(saved >= playing);
        assertTrue(device.run("lph B00AUDIO01").contains(": " + saved + " ms"));
        device.run("unload");
        // After an unload, loading the same title resumes from the position stored at pause.
        assertTrue(device.run("load B00AUDIO01").contains("loaded First Book at " + saved + " ms"));

        // Opening another book while this one plays saves where it stopped.
        device.run("play");
        Thread.sleep(1500);
        int before = number(device.run("status"), "position (\\d+) of");
        assertTrue(before > saved);
        // Loading the second title while the first plays stores the first title's position, which
        // is at least the last one read.
        device.run("load B00AUDIO02");
        assertTrue(number(device.run("lph B00AUDIO01"), ": (\\d+) ms") >= before);
    }

    @Test
    public void seekJumpsAndChaptersFollowTheCodesArithmetic() {
        device.run("load B00AUDIO01");
        // Chapter 2 starts at 420000 (430000 minus 10000 in) and ends at 960000 (430000 plus
        // 530000 left).
        assertTrue(device.run("seek 430000").contains(
                "chapter 2 of 4, 10000 ms into it, 530000 ms left in it, position 430000 of 1800000 ms"));
        // Forward and back each move 30000 ms here: 430000 to 460000 and back.
        assertTrue(device.run("forward").contains("position 460000 of"));
        assertTrue(device.run("back").contains("position 430000 of"));
        assertTrue(device.run("seek 420000").contains("chapter 2 of 4, 0 ms into it, 540000 ms left in it"));
        // Chapter 4 runs from 1380000 (1700000 minus 320000) to 1800000 (1700000 plus 100000), the
        // book's end.
        assertTrue(device.run("seek 1700000").contains("chapter 4 of 4, 320000 ms into it, 100000 ms left in it"));
        // Seeking to the full length is refused, and the status check below shows the position
        // stays at 1700000.
        assertTrue(device.run("seek 1800000").contains("seek refused"));
        assertTrue(device.run("status").contains("position 1700000 of"));
    }

    @Test
    public void aFileStillDownloadingPlaysOnlyWhatItHolds() throws Exception {
        File whole = new File(device.audibleDir(), "B00AUDIO01.aax");
        File partial = new File(device.audibleDir(), "B00PARTIAL.aax");
        String text = new String(Files.readAllBytes(whole.toPath()), "UTF-8");
        // The copy is cut just before the text "audio=180000", so the player sees only the part of
        // the book before that marker.
        Files.write(partial.toPath(), text.substring(0, text.indexOf("audio=180000")).getBytes("UTF-8"));

        device.run("load " + partial);
        assertTrue(device.run("seek 125000").contains("seek refused"));
        assertTrue(device.run("seek 100000").contains("position 100000 of"));
        // Forward from 100000 leaves the position unchanged because the partial file holds no
        // audio past that point.
        assertTrue(device.run("forward").contains("position 100000 of"));
    }

    @Test
    public void theSpeedIsKeptForTheNextStartAndTheEndMarksTheBookFinished() throws Exception {
        device.run("load B00AUDIO02");
        assertTrue(device.run("speed 3").contains("speed 3.0"));
        // A freshly built preferences service reads back the 3.0 speed that the speed command
        // stored, with a delta of zero.
        assertEquals(3.0f, new AudiblePlayerPreferencesServiceImpl(null, Framework.getService(HouseholdService.class))
                .getNarrationSpeed(new AudioServiceMetrics(MetricsUtils.getInstance())), 0.0f);

        device.run("play");
        device.until("lph B00AUDIO02", "last position heard for B00AUDIO02: 0 ms, finished", 8000);
        // Speed is reset because the shared device would otherwise keep 3.0 for later tests.
        device.run("speed 1");
    }

    @Test
    public void eachPreferenceIsReadFromTheFileOfItsName() throws Exception {
        File localVar = new File(device.root, "var/local");
        // Each preference is a plain text file named after the profile id, a dot, and the key.
        Files.write(new File(localVar, "p9.jump_forward").toPath(), "60000".getBytes("UTF-8"));
        Files.write(new File(localVar, "p9.last_audible_title_played").toPath(), "B00AUDIO01".getBytes("UTF-8"));
        AudiblePlayerPreferencesServiceImpl preferences = new AudiblePlayerPreferencesServiceImpl(null,
                new HouseholdService(new Profile("p9", Profile.HouseholdRole.ADULT)));

        assertEquals(60000, preferences.getJumpForward(null));
        assertEquals("B00AUDIO01", preferences.getLastPlayedTitle(null));
    }

    @Test
    public void aFileTheReaderCannotReadIsAnAudioError() throws Exception {
        File broken = new File(device.root, "broken.aax");
        Files.write(broken.toPath(), "not an audiobook".getBytes("UTF-8"));
        // An unreadable file makes the load reply report audio error 3, and no title stays loaded
        // afterwards.
        assertTrue(device.run("load " + broken).contains("failed: audio error 3"));
        assertTrue(device.run("status").contains("no audiobook loaded"));
    }
}
