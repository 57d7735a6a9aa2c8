/*
 * Checks a user-started download of an archived audiobook. The command must report the start, a
 * completion event and a header-bar notice, with no to-do item run. The .aax file must land in the
 * device's audiobook folder under a name built from title and key, and the player must then load
 * it.
 */
package com.amazon.audible.sdk.todo.handler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.kindle.restricted.runtime.Device;

import java.io.File;

import org.junit.Test;

public class UserDownloadTest {

    @Test
    public void theUserDownloadsAnArchivedAudiobook() throws Exception {
        Device device = Device.start();
        device.run("signin ATVPDKIKX0DER");
        device.run("add B00AUDIO02 AUDI archived Second Book");

        String shown = device.run("download B00AUDIO02");

        assertTrue(shown, shown.contains("download of B00AUDIO02 started"));
        assertTrue(shown, shown.contains("event AUDIOBOOK_DOWNLOAD_COMPLETE B00AUDIO02"));
        assertTrue(shown, shown.contains("header bar Audible ToDoHandler: Item Downloaded"));
        assertFalse(shown, shown.contains("todo "));
        assertTrue(new File(device.audibleDir(), "Second_Book_B00AUDIO02.aax").isFile());
        assertTrue(device.run("load B00AUDIO02").contains("loaded Second Book"));
    }
}
