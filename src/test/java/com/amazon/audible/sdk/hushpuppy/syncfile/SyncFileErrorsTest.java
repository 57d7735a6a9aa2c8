package com.amazon.audible.sdk.hushpuppy.syncfile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.kindle.restricted.runtime.Device;

import java.io.File;

import org.junit.Test;

public class SyncFileErrorsTest {

    @Test
    public void missingAnswersOfTheSyncDeliveryServerStoreNoSyncFile() throws Exception {
        Device device = Device.start();
        File web = new File(device.root, "web/syncdelivery.audible.com/hp");
        // The ACR answer is the first file whose name starts with "syncfileacr"; moving it aside
        // leaves the request without an answer.
        File acr = web.listFiles((dir, name) -> name.startsWith("syncfileacr"))[0];
        File aside = new File(web, "aside");
        assertTrue(acr.renameTo(aside));
        device.run("signin ATVPDKIKX0DER");
        device.run("add B00AUDIO01 AUDI First Book");

        // No sync file ACR (404): the strategy has no relationship yet, so the controller keeps no state.
        assertFalse(device.run("add B00EBOOK01 EBOK First Book").contains("sync file"));
        String syncfile = device.run("syncfile B00EBOOK01");
        assertTrue(syncfile, syncfile.contains("sync file state of B00EBOOK01: NONE"));
        assertTrue(syncfile, syncfile.contains("no sync file for B00EBOOK01"));

        // The ACR is found but the sync file is not: the listeners hear of the failure.
        assertTrue(aside.renameTo(acr));
        // With the ACR back, only the sync file's answer is missing.
        assertTrue(new File(web, "syncfile/SYNC_ACR_01").delete());
        // The same ebook is added again to retry.
        assertTrue(device.run("add B00EBOOK01 EBOK First Book").contains("sync file download failed for B00EBOOK01"));
        syncfile = device.run("syncfile B00EBOOK01");
        // After a failed download, the state stays FINISHED_WITH_ERROR and no file is stored.
        assertTrue(syncfile, syncfile.contains("sync file state of B00EBOOK01: FINISHED_WITH_ERROR"));
        assertTrue(syncfile, syncfile.contains("no sync file for B00EBOOK01"));
    }
}
