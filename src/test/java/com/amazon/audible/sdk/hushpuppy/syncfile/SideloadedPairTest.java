/*
 * Signs in, adds an audiobook and a sideloaded ebook of the same title, and asks twice for the
 * ebook's sync file.
 */
package com.amazon.audible.sdk.hushpuppy.syncfile;

import static org.junit.Assert.assertTrue;

import com.amazon.kindle.restricted.runtime.Device;

import org.junit.Test;

public class SideloadedPairTest {

    @Test
    public void aSideloadedPairGetsItsSyncFileWhenTheEbookAsksForIt() throws Exception {
        Device device = Device.start();
        device.run("signin ATVPDKIKX0DER");
        device.run("add B00AUDIO01 AUDI First Book");
        device.run("add B00EBOOK01 EBOK sideloaded First Book");

        String asked = device.run("syncfile B00EBOOK01");
        // The first request finds no sync file and downloads one within the same command; the
        // second finds it and names its audiobook.
        assertTrue(asked, asked.contains("no sync file for B00EBOOK01") && asked.contains("sync file downloaded for B00EBOOK01"));
        assertTrue(device.run("syncfile B00EBOOK01").contains("sync file SYNC_ACR_01.sync of audiobook B00AUDIO01"));
    }
}
