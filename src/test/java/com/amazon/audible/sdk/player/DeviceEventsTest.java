/*
 * Checks how device events act on the loaded audiobook. Suspend and USB mount unload it with its
 * position saved, and wake or unmount bring it back at 430000 ms. A connected Bluetooth headset
 * gets the track metadata, and AVRCP keys play, pause and skip.
 */
package com.amazon.audible.sdk.player;

import static org.junit.Assert.assertTrue;

import com.amazon.kindle.restricted.runtime.Device;

import java.util.Locale;

import org.junit.Test;

public class DeviceEventsTest {

    @Test
    public void suspendUsbAndTheHeadsetActOnTheLoadedBook() throws Exception {
        // Set before the device starts, so the German default locale produces the chapter title
        // Kapitel 2 asserted below.
        Locale.setDefault(Locale.GERMANY);
        Device device = Device.start();
        device.run("add B00AUDIO01 AUDI First Book");
        device.run("load B00AUDIO01");
        device.run("seek 430000");

        assertTrue(device.run("suspend").contains("device suspended"));
        assertTrue(device.run("status").contains("no audiobook loaded"));
        assertTrue(device.run("lph B00AUDIO01").contains(": 430000 ms"));
        device.run("wake");
        assertTrue(device.run("status").contains("position 430000 of"));

        device.run("usb mount");
        assertTrue(device.run("status").contains("no audiobook loaded"));
        device.run("usb unmount");
        assertTrue(device.run("status").contains("position 430000 of"));

        device.run("bt connect");
        assertTrue(device.until("bt", "title \"First Book – Kapitel 2\"", 5000).contains("track 2 of 4"));
        device.run("avrcp PLAY");
        device.until("status", ", playing", 5000);
        device.run("avrcp PAUSE");
        String paused = device.until("status", "not playing", 5000);
        device.run("avrcp NEXTTRACK");
        // NEXTTRACK must move 30000 ms past the paused position and PREVTRACK back to it. For
        // example, if paused at 431500, the status must reach 461500 and then 431500.
        device.until("status", "position " + (position(paused) + 30000) + " of", 5000);
        device.run("avrcp PREVTRACK");
        device.until("status", "position " + position(paused) + " of", 5000);
    }

    private static int position(String status) {
        // Takes the digits after "position " up to the next space, so "position 430000 of 1800000
        // ms" gives 430000.
        String after = status.substring(status.indexOf("position ") + 9);
        return Integer.parseInt(after.substring(0, after.indexOf(' ')));
    }
}
