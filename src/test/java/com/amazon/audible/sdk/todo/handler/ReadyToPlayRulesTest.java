/*
 * Checks the readyToPlay flag that a download's transfer status reports in its client data, given
 * a local last position heard set beforehand. One device is started and signed in once for the
 * class. downloadFrom sets the position with the lph command, listens on the transfer service,
 * runs the download to-do item, and returns the client data of the last status that named the
 * book's key.
 */
package com.amazon.audible.sdk.todo.handler;

import static org.junit.Assert.assertTrue;

import com.amazon.kindle.restricted.net.transfer.TransferService;
import com.amazon.kindle.restricted.runtime.Device;
import com.amazon.kindle.restricted.runtime.Framework;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

public class ReadyToPlayRulesTest {
    private static Device device;

    @BeforeClass
    public static void signIn() throws Exception {
        device = Device.start();
        device.run("signin ATVPDKIKX0DER");
    }

    /**
     * Downloads the audiobook with a local last position heard.
     *
     * @return the client data of its transfer's last status
     */
    private static String downloadFrom(String asin, String title, long lph) {
        device.run("lph " + asin + " " + lph);
        List<String> clientData = new CopyOnWriteArrayList<>();
        Framework.getService(TransferService.class).b(status -> {
            // Only statuses whose client data holds the JSON pair "cdeKey":"<asin>" are kept, so
            // transfers of other books are ignored.
            if (status.getClientData() != null && status.getClientData().contains("\"cdeKey\":\"" + asin + "\"")) {
                clientData.add(status.getClientData());
            }
        });
        device.run("todo legacy.download.audi {\"action\":\"DOWNLOAD\",\"key\":\"" + asin + "\",\"type\":\"AUDI\","
                + "\"title\":\"" + title + "\"}");
        return clientData.get(clientData.size() - 1);
    }

    @Test
    public void aDownloadIsReadyToPlayOnceItsAudioPassesTheLastPositionHeard() {
        String clientData = downloadFrom("B00AUDIO01", "First Book", 600000);

        assertTrue(clientData, clientData.contains("\"readyToPlay\":true"));
    }

    @Test
    public void aDownloadWhoseAudioEndsBeforeTheLastPositionHeardIsNotReady() {
        String clientData = downloadFrom("B00AUDIO02", "Second Book", 7000);

        assertTrue(clientData, clientData.contains("\"readyToPlay\":false"));
    }
}
