/*
 * Checks that a download started with wifi off does not complete then, but does complete, with its
 * completion event and header-bar notice, once wifi is turned back on.
 */
package com.amazon.audible.sdk.todo.handler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.kindle.restricted.runtime.Device;

import org.junit.Test;

public class UserDownloadWithoutWifiTest {

    @Test
    public void aDownloadQueuedWithoutWifiCompletesWhenItReturns() throws Exception {
        Device device = Device.start();
        device.run("signin ATVPDKIKX0DER");
        device.run("add B00AUDIO01 AUDI archived First Book");
        device.run("product B00AUDIO01");
        device.run("wifi off");
        assertFalse(device.run("download B00AUDIO01").contains("AUDIOBOOK_DOWNLOAD_COMPLETE"));

        // The completion is expected in the output of the wifi on command itself, so the queued
        // download has to finish before that command returns.
        String shown = device.run("wifi on");

        assertTrue(shown, shown.contains("event AUDIOBOOK_DOWNLOAD_COMPLETE B00AUDIO01"));
        assertTrue(shown, shown.contains("header bar Audible ToDoHandler: Item Downloaded"));
    }
}
