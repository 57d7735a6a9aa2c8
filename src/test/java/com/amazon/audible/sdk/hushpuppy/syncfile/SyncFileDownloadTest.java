/*
 * Checks the whole life of a sync file. With the audiobook already added, adding the matching
 * ebook downloads the sync file into the Audible directory and records a sync relationship.
 * Deleting the ebook's document and then sending the scanner lipc event removes the sync file
 * again.
 */
package com.amazon.audible.sdk.hushpuppy.syncfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.audible.sdk.hushpuppy.repository.impl.HushpuppyRepository;
import com.amazon.kindle.restricted.runtime.Device;

import java.io.File;

import org.junit.Test;

public class SyncFileDownloadTest {

    @Test
    public void anEbookDownloadWithItsAudiobookOnTheDeviceFetchesTheSyncFile() throws Exception {
        Device device = Device.start();
        device.run("signin ATVPDKIKX0DER");
        device.run("add B00AUDIO01 AUDI First Book");

        assertTrue(device.run("add B00EBOOK01 EBOK First Book").contains("sync file downloaded for B00EBOOK01"));

        String syncfile = device.run("syncfile B00EBOOK01");
        assertTrue(syncfile, syncfile.contains("sync file SYNC_ACR_01.sync of audiobook B00AUDIO01"));
        assertEquals("BK_AUDI_000001", HushpuppyRepository.getInstance()
                .findSyncRelationships("B00EBOOK01", "CR!B00EBOOK01").get(0).getCustomerId());

        File file = new File(device.audibleDir(), "syncfiles/SYNC_ACR_01.sync");
        assertTrue(file.isFile());
        assertTrue(new File(device.audibleDir().getParentFile(), "documents/B00EBOOK01.azw3").delete());
        // The document file is deleted first and only then reported, and the removal of the sync
        // file is checked after the scanner's scannerFileDeleted event.
        device.run("lipc com.lab126.scanner scannerFileDeleted B00EBOOK01.azw3 B00EBOOK01");
        assertFalse(file.exists());
        assertTrue(device.run("syncfile B00EBOOK01").contains("no sync file for B00EBOOK01"));
    }
}
