/*
 * Signs a device in, adds local bookmarks, then runs the annotations command to fetch the server's
 * sidecar for a book, and checks how the sidecar is merged with the local bookmarks.
 */
package com.amazon.audible.sdk.annotations;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.kindle.restricted.runtime.Device;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class SidecarAnnotationsTest {
    private static Device device;

    @BeforeClass
    public static void signIn() throws Exception {
        device = Device.start();
        device.run("signin ATVPDKIKX0DER");
    }

    @Test
    public void theServersSidecarIsMergedWithTheLocalBookmarks() {
        // The 600000 ms note is expected to win over the server's, while the 5000 ms bookmark has
        // no match on the server.
        device.run("bookmark add B00AUDIO01 600000 my newer note");
        device.run("bookmark add B00AUDIO01 5000 not on the server");

        String shown = device.run("annotations B00AUDIO01");

        assertTrue(shown, shown.contains("event BOOKMARKS_UPDATED B00AUDIO01"));
        // After the merge only the server's positions remain: the local note survives at 600000,
        // the server's 1200000 ms bookmark arrives with no note, and the 5000 ms bookmark is gone.
        assertTrue(shown, shown.contains("2 bookmark(s) of B00AUDIO01\nbookmark B00AUDIO01 at 600000 ms: my newer "
                + "note\nbookmark B00AUDIO01 at 1200000 ms: (no note)"));
        // The downloaded sidecar file is not left in the audible directory.
        assertFalse(new File(device.audibleDir(), "B00AUDIO01_AUDI.sdc").exists());
        // Without the lph argument the server's last position heard is not applied; with it, the
        // remote position becomes 1834000 ms.
        assertFalse(device.run("lph B00AUDIO01").contains("remote"));

        device.run("annotations B00AUDIO01 lph");
        assertTrue(device.run("lph B00AUDIO01").contains("remote position heard for B00AUDIO01: 1834000 ms"));
    }

    @Test
    public void aSidecarTheServerDoesNotHaveChangesNothing() {
        device.run("bookmark add B00AUDIO09 3000 mine");

        String shown = device.run("annotations B00AUDIO09");

        // For a book with no sidecar on the server, neither a failure nor an update event is
        // shown, and the local bookmark stays.
        assertFalse(shown, shown.contains("failed") || shown.contains("event"));
        assertTrue(shown, shown.contains("1 bookmark(s) of B00AUDIO09\nbookmark B00AUDIO09 at 3000 ms: mine"));
    }
}
