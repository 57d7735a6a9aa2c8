/*
 * Checks two platform utilities through typed commands on one device shared by both tests. Network
 * availability must follow the wifi switch. Removing a title must stop the player and delete its
 * last position heard and its bookmarks.
 */
package com.amazon.audible.sdk.utils.impl;

import static org.junit.Assert.assertTrue;

import com.amazon.kindle.restricted.runtime.Device;

import org.junit.BeforeClass;
import org.junit.Test;

public class AudiblePlatformSdkUtilsTest {
    private static Device device;

    @BeforeClass
    public static void start() throws Exception {
        device = Device.start();
    }

    @Test
    public void theNetworkFollowsWifi() {
        assertTrue(device.run("network").contains("network available: yes"));
        device.run("wifi off");
        assertTrue(device.run("network").contains("network available: no"));
        // Turns wifi back on because the device is shared with the other test, and JUnit does not
        // fix the order in which tests run.
        device.run("wifi on");
    }

    @Test
    public void removingATitleStopsThePlayerAndDeletesItsPositionsAndBookmarks() {
        device.run("add B00AUDIO01 AUDI First Book");
        device.run("lph B00AUDIO01 61000");
        device.run("bookmark add B00AUDIO01 5000 A note");
        // Loaded, not playing: a pause saves the position in the background, which a removal can race with.
        assertTrue(device.run("status").contains("First Book"));

        assertTrue(device.run("removetitle B00AUDIO01").contains("removed B00AUDIO01 from the player"));

        assertTrue(device.run("status").contains("no audiobook loaded"));
        assertTrue(device.run("lph B00AUDIO01").contains("no last position heard for B00AUDIO01"));
        assertTrue(device.run("bookmarks B00AUDIO01").contains("0 bookmark(s) of B00AUDIO01"));
    }
}
