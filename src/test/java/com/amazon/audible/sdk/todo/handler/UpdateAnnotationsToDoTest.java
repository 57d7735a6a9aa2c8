/*
 * Checks that an annotation-update to-do item replaces the local bookmarks with those of the
 * server's sidecar. The item is run twice: once against the sidecar as served, then again after
 * the test has edited the sidecar file under the device's web folder.
 */
package com.amazon.audible.sdk.todo.handler;

import static org.junit.Assert.assertTrue;

import com.amazon.kindle.restricted.runtime.Device;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class UpdateAnnotationsToDoTest {

    @Test
    public void eachItemMergesTheServersSidecar() throws Exception {
        Device device = Device.start();
        device.run("signin ATVPDKIKX0DER");
        device.run("add B00AUDIO01 AUDI First Book");
        // A local bookmark at 5000 ms that the sidecar lacks. The expected list of two bookmarks,
        // at 600000 and 1200000 ms, shows it does not survive the merge.
        device.run("bookmark add B00AUDIO01 5000 not on the server");

        String shown = device.run("todo legacy.UPD_ANOT.AUDI "
                + "{\"action\":\"UPD_ANOT\",\"key\":\"B00AUDIO01\",\"type\":\"AUDI\"}");

        assertTrue(shown, shown.contains("status 1 annotationsUpdated"));
        assertTrue(device.run("bookmarks B00AUDIO01").contains("2 bookmark(s) of B00AUDIO01\n"
                + "bookmark B00AUDIO01 at 600000 ms: The storm begins\nbookmark B00AUDIO01 at 1200000 ms: (no note)"));

        // The test relies on the sidecar being served from this file under the device root, so
        // that editing it changes what the next item fetches.
        File sidecar = new File(device.root,
                "web/sidecar-service.example/FionaCDEServiceEngine/sidecar?key=B00AUDIO01&type=AUDI&format=AAX_22_32&guid=1");
        // Moves the second bookmark from 1200000 to 1500000 ms and gives it a later creation time.
        // The replace silently does nothing if the text differs by even a space, and the final
        // check would then fail.
        String changed = new String(Files.readAllBytes(sidecar.toPath()), StandardCharsets.UTF_8)
                .replace("\"startPosition\": 1200000, \"creationTime\": \"2024-03-02 08:30:00.000\"",
                        "\"startPosition\": 1500000, \"creationTime\": \"2024-03-03 08:30:00.000\"");
        Files.write(sidecar.toPath(), changed.getBytes(StandardCharsets.UTF_8));
        shown = device.run("todo legacy.UPD_ANOT.AUDI "
                + "{\"action\":\"UPD_ANOT\",\"key\":\"B00AUDIO01\",\"type\":\"AUDI\"}");

        assertTrue(shown, shown.contains("status 1 annotationsUpdated"));
        assertTrue(device.run("bookmarks B00AUDIO01").contains("bookmark B00AUDIO01 at 1500000 ms: (no note)"));
    }
}
