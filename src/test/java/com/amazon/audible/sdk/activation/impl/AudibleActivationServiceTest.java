/*
 * Runs the activation flow on a started device whose licence server refuses activation, and checks
 * what the device shows, which metrics it records and how many licence requests reach the server.
 * Both tests share one Device, signed in once in signIn. The sign-in itself already triggers an
 * activation attempt, which is why its output carries the refusal. Request counts come from the
 * web log under the device root, so later checks compare against a count taken earlier rather than
 * against absolute numbers.
 */
package com.amazon.audible.sdk.activation.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.kindle.restricted.net.transfer.Transfer;
import com.amazon.kindle.restricted.net.transfer.TransferDownloadRequestDesc;
import com.amazon.kindle.restricted.net.transfer.TransferService;
import com.amazon.kindle.restricted.runtime.Device;
import com.amazon.kindle.restricted.runtime.Framework;
import com.amazon.kindle.restricted.runtime.WebStandIn;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class AudibleActivationServiceTest {
    private static Device device;

    @BeforeClass
    public static void signIn() throws Exception {
        device = Device.start();
        assertTrue(device.run("signin ATVPDKIKX0DER").contains("activation error: Device activation refused"));
    }

    /** How many requests the licence stand-in got. */
    private static long licenceRequests() throws IOException {
        // Counts each logged POST to the licence token path; the log only grows, so callers
        // compare two readings.
        return Files.readAllLines(new File(device.root, WebStandIn.LOG_NAME).toPath()).stream()
                .filter(line -> line.startsWith("POST /www.audible.com/license/token?")).count();
    }

    @Test
    public void theLicenceServerRefusesActivation() throws Exception {
        // A refused activation shows the server's error, records both the 403 status metric and
        // the server-error metric, leaves the device unactivated and writes no activation file.
        String shown = device.run("activate");
        assertTrue(shown, shown.contains("activation error: Device activation refused"));
        assertTrue(shown, shown.contains("metric ActivationService/ActivationRequestFailedStatusCode403"));
        assertTrue(shown, shown.contains("metric ActivationService/ServerReturnedError"));
        assertTrue(device.run("activated").contains("activated: no"));
        assertFalse(new File(device.root, "var/local/data/" + AudibleActivationServiceImpl.ACTIVATION_FILE_NAME).exists());

        // Without network the request waits in the download manager, and goes once Wi-Fi is back.
        device.run("wifi off");
        // The baseline is taken after Wi-Fi goes off, so any later increase comes from the steps
        // below.
        long sent = licenceRequests();
        // With Wi-Fi off, activate shows no error and the log gains no request: the request is
        // held instead of failing.
        assertFalse(device.run("activate").contains("activation error"));
        assertEquals(sent, licenceRequests());
        // Turning Wi-Fi on sends the held request, which is refused again and adds exactly one
        // logged request.
        assertTrue(device.run("wifi on").contains("activation error: Device activation refused"));
        assertEquals(sent + 1, licenceRequests());

        // A request still waiting at sign-out is cancelled, and the next sign-in's request goes out.
        device.run("wifi off");
        // This request is held. Sign-out cancels it and sign-in holds its own, so turning Wi-Fi on
        // sends only one request, and the total becomes sent + 2 rather than sent + 3.
        device.run("activate");
        device.run("signout");
        device.run("signin ATVPDKIKX0DER");
        assertTrue(device.run("wifi on").contains("activation error: Device activation refused"));
        assertEquals(sent + 2, licenceRequests());
    }

    @Test
    public void aProfileSwitchCancelsTheAudibleDownloadAndAChildProfileAsksForActivation() throws Exception {
        // Port 0 picks a free port, and a backlog of 1 is enough for the single download
        // connection; the socket closes when the try block ends.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // An audiobook download from a server that answers after a second.
            new Thread(() -> {
                try (Socket connection = slow.accept()) {
                    Thread.sleep(1000);
                    connection.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n"
                            .getBytes(StandardCharsets.US_ASCII));
                } catch (Exception e) {
                    // the download is over
                }
            }).start();
            TransferService transfers = Framework.getService(TransferService.class);
            Transfer download = transfers.startTransfer(new TransferDownloadRequestDesc(
                    "http://127.0.0.1:" + slow.getLocalPort() + "/B00AUDIO01.aax", null,
                    new File(device.audibleDir(), "B00AUDIO01.aax").getPath(), 0, null, null, null, null,
                    "{\"cdeKey\":\"B00AUDIO01\",\"cdeType\":\"AUDI\"}", 0, null, 0, null));
            // Checks every 10 ms until the transfer reports status 3; the profile switch below is
            // expected to move it to 0.
            while (download.getStatus() != 3) {
                Thread.sleep(10);
            }

            // Switching to a child profile must both cancel this download, which carries the AUDI
            // cdeType, and trigger a fresh activation request, which the server refuses.
            String shown = device.run("profile p2 child");

            assertEquals(0, download.getStatus());
            // The cancelled transfer is removed from the service's transfer map, not just stopped.
            assertFalse(transfers.getTransfers().containsKey(download.getId()));
            assertTrue(shown, shown.contains("activation error: Device activation refused"));
        }
    }
}
