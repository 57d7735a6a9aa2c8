/*
 * Checks a DOWNLOAD item that cannot finish while Wi-Fi is off. Sending the same item again is
 * answered as a duplicate, and a CANCEL item removes it. Turning Wi-Fi back on then completes
 * nothing and leaves no transfers.
 */
package com.amazon.audible.sdk.todo.handler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.kindle.restricted.runtime.Device;

import org.junit.Test;

public class DownloadWaitingForWifiTest {
    private static final String DOWNLOAD = "todo legacy.download.audi "
            + "{\"action\":\"DOWNLOAD\",\"key\":\"B00AUDIO02\",\"type\":\"AUDI\",\"title\":\"Second Book\"}";

    @Test
    public void theSameItemAgainIsADuplicateAndACancelItemCancelsTheDownload() throws Exception {
        Device device = Device.start();
        device.run("signin ATVPDKIKX0DER");
        device.run("add B00AUDIO02 AUDI archived Second Book");
        // Looks up the product before Wi-Fi is turned off.
        device.run("product B00AUDIO02");
        device.run("wifi off");
        // each command waits for the download's sidecar request too, which waits for Wi-Fi
        assertFalse(device.run(DOWNLOAD).contains("status"));

        String again = device.run(DOWNLOAD);
        String cancel = device.run("todo legacy.cancel.audi "
                + "{\"action\":\"CANCEL\",\"key\":\"B00AUDIO02\",\"type\":\"AUDI\"}");

        assertTrue(again, again.contains("todo todo-2 status 2 duplicateRequest"));
        assertTrue(cancel, cancel.contains("todo todo-3 status 1 contentRemovedSuccess"));
        assertFalse(device.run("wifi on").contains("event AUDIOBOOK_DOWNLOAD_COMPLETE"));
        assertTrue(device.run("transfers").contains("no transfers"));
    }
}
