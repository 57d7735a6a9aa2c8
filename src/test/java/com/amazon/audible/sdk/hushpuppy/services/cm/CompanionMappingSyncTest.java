package com.amazon.audible.sdk.hushpuppy.services.cm;

import static org.junit.Assert.assertTrue;

import com.amazon.kindle.restricted.runtime.Device;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CompanionMappingSyncTest {

    @Test
    public void syncTakesTheServersAdditionsAndDeletions() throws Exception {
        Device device = Device.start();
        device.run("signin ATVPDKIKX0DER");
        assertTrue(device.run("companion B00EBOOK01").contains("audiobook B00AUDIO01"));

        // The server's mapping changes: the first pair is gone, a third one is owned now.
        File full = new File(device.root, "web/cm.example.com/1.0/us/full");
        // Every "01" becomes "03" and the server time moves forward, so the answer now pairs
        // B00EBOOK03 with B00AUDIO03 and no longer holds the first pair.
        String answer = new String(Files.readAllBytes(full.toPath()), StandardCharsets.UTF_8)
                .replace("01", "03").replace("1765000000000", "1765000900000");
        Files.write(full.toPath(), answer.getBytes(StandardCharsets.UTF_8));

        // A full request made less than a minute after the last one is throttled.
        Thread.sleep(TimeUnit.SECONDS.toMillis(61));
        // After the sync, a pair missing from the new full answer is gone from the device.
        device.run("sync");

        assertTrue(device.run("companion B00EBOOK03").contains("companion of B00EBOOK03: audiobook B00AUDIO03"));
        assertTrue(device.run("companion B00EBOOK01").contains("no companion for B00EBOOK01"));
    }
}
