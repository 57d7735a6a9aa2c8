/*
 * Checks that each household profile has its own Audible database. Last positions set under one
 * profile are hidden from another. While another profile is active, a profile's database is kept
 * as <id>.audible.db, and it goes away when that profile is deleted. Refused deletions leave the
 * data alone.
 */
package com.amazon.audible.sdk.profile.household;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.kindle.restricted.runtime.Device;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class HouseholdProfilesTest {
    private static Device device;

    @BeforeClass
    public static void startDevice() throws Exception {
        device = Device.start();
    }

    @Test
    public void eachProfileKeepsItsOwnAudibleDatabase() {
        // Written under the profile active at start, which switching back to p1 later shows to be
        // p1.
        device.run("lph B00FIRST 5000");

        assertTrue(device.run("profile p2").contains("active profile: p2"));
        assertTrue(device.run("lph B00FIRST").contains("no last position heard for B00FIRST"));
        device.run("lph B00FIRST 7000");

        device.run("profile p1");
        assertTrue(device.run("lph B00FIRST").contains("last position heard for B00FIRST: 5000 ms"));
        device.run("profile p2");
        assertTrue(device.run("lph B00FIRST").contains("last position heard for B00FIRST: 7000 ms"));
        device.run("profile p1");
    }

    @Test
    public void deletingAProfileRemovesItsSavedAudibleDatabase() {
        device.run("profile p5 child");
        // Switching away from p5 leaves its database saved as p5.audible.db in the Audible
        // directory.
        device.run("profile p1");
        File saved = new File(device.audibleDir(), "p5.audible.db");
        assertTrue(device.run("profiles").contains("p5.audible.db"));

        device.run("deleteprofile p5");

        assertFalse(saved.exists());
        assertFalse(device.run("profiles").contains("p5.audible.db"));
    }

    @Test
    public void deletingDefaultOrAnEmptyIdIsRefused() {
        device.run("lph B00KEPT 1000");
        assertTrue(device.run("deleteprofile default").contains("The 'default' profile cannot be deleted."));
        assertTrue(device.run("deleteprofile").contains("The profileId cannot be null or empty"));
        // B00KEPT's position shows that the refused deletions cleared nothing.
        assertTrue(device.run("lph B00KEPT").contains("last position heard for B00KEPT: 1000 ms"));
    }
}
