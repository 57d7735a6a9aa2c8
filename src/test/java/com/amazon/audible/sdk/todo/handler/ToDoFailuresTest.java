/*
 * Checks two failing to-do items on a signed-in device: a download the server answers with HTTP
 * 404, and an update whose type field is empty.
 */
package com.amazon.audible.sdk.todo.handler;

import static org.junit.Assert.assertTrue;

import com.amazon.kindle.restricted.runtime.Device;

import org.junit.BeforeClass;
import org.junit.Test;

public class ToDoFailuresTest {
    private static Device device;

    @BeforeClass
    public static void signIn() throws Exception {
        device = Device.start();
        device.run("signin ATVPDKIKX0DER");
    }

    @Test
    public void aBookTheServerDoesNotServeFails() {
        String shown = device.run("todo legacy.download.audi "
                + "{\"action\":\"DOWNLOAD\",\"key\":\"B00AUDIO03\",\"type\":\"AUDI\",\"title\":\"Third Book\"}");

        assertTrue(shown, shown.matches("(?s).*todo todo-\\d+ status 201 HTTP 404.*"));
        // After the failed download, no transfer is expected to be left behind.
        assertTrue(device.run("transfers").contains("no transfers"));
    }

    @Test
    public void anItemWithAnEmptyTypeIsRefused() {
        String shown = device.run("todo legacy.UPD_LPHD.AUDI "
                + "{\"action\":\"UPD_LPHD\",\"key\":\"B00AUDIO01\",\"type\":\"\"}");

        assertTrue(shown, shown.matches("(?s).*status 101 emptyCDEType.*not taken by its handler.*"));
    }
}
