/*
 * Drives the product metadata service on one shared device: product lookups, their caching in the
 * metadata database, the batch fetch that follows the archive sync event, and the content size of
 * an audiobook that has a sync file. Request counts come from the WebStandIn log, and each count
 * takes only requests whose ASIN list matches exactly.
 */
package com.amazon.audible.sdk.metadata.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.kindle.restricted.runtime.Device;
import com.amazon.kindle.restricted.runtime.WebStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class AudibleMetadataServiceTest {
    /**
     * Set up once and shared by all tests, so books added in one test, such as B00EBOOK01 or the
     * archived ones, stay on the device for the others.
     */
    private static Device device;

    @BeforeClass
    public static void signIn() throws Exception {
        device = Device.start();
        device.run("signin ATVPDKIKX0DER");
        device.run("add B00AUDIO01 AUDI First Book");
    }

    /** How many product requests for exactly these ASINs the web stand-in got. */
    private static long productRequests(String asins) throws IOException {
        // The trailing & makes the match exact: productRequests("B00AUDIO03") skips a line holding
        // asins=B00AUDIO02,B00AUDIO03&, which counts only under the full list.
        return Files.readAllLines(new File(device.root, WebStandIn.LOG_NAME).toPath()).stream()
                .filter(line -> line.contains("/catalog/products?asins=" + asins + "&")).count();
    }

    private static String entry(String catalog, String asin) {
        // The comma after the ASIN keeps B00AUDIO0 from matching B00AUDIO01. An absent entry gives
        // an empty string, so the polling loop can call contains before the catalog lists the
        // book.
        return Arrays.stream(catalog.split("\n")).filter(line -> line.contains("cdeKey=" + asin + ",")).findFirst().orElse("");
    }

    @Test
    public void aProductIsFetchedOnceThenReadFromTheMetadataDatabase() throws IOException {
        for (int i = 0; i < 2; i++) {
            String out = device.run("product B00AUDIO01");
            assertTrue(out, out.contains("product B00AUDIO01: formats [LC_128_44100_stereo, LC_64_22050_stereo, LC_64_44100_stereo]"));
            assertTrue(out, out.contains("preferred format of B00AUDIO01: LC_64_22050_stereo"));
        }
        // There are two lookups but only one request, so the second lookup is answered from the
        // metadata database.
        assertEquals(1, productRequests("B00AUDIO01"));
    }

    @Test
    public void anAsinTheServerDoesNotKnowGivesNoProductAndNoFormat() throws IOException {
        String out = device.run("product B00UNKNOWN");
        assertTrue(out, out.contains("no product for B00UNKNOWN") && out.contains("preferred format of B00UNKNOWN: null"));
        // An unknown ASIN is still requested exactly once.
        assertEquals(1, productRequests("B00UNKNOWN"));
    }

    @Test
    public void theArchiveEventStoresTheFormatsSizesAndCreditsOfTheArchivedAudiobooks() throws Exception {
        device.run("add B00AUDIO02 AUDI archived Second Book");
        device.run("add B00AUDIO03 AUDI archived Third Book");
        device.run("lipc com.lab126.archive archivedItemsSyncComplete");
        String catalog = "";
        // Polls the catalog every 100 ms for up to 10 s, because the archive event fills the
        // entries in after the command returns. The wait ends once B00AUDIO03 has credits.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && !entry(catalog, "B00AUDIO03").contains("credits="); Thread.sleep(100)) {
            catalog = device.run("catalog");
        }
        assertTrue(catalog, entry(catalog, "B00AUDIO02").contains(
                "contentSize=5700000, displayTags=[], credits=[author Smith Ph.D., Ann, narrator Mary Major]"));
        assertTrue(catalog, entry(catalog, "B00AUDIO03").contains(
                "contentSize=3660000, displayTags=[], credits=[author Brown Jr, Tom, narrator Tom Brown Jr]"));
        assertEquals(1, productRequests("B00AUDIO02,B00AUDIO03"));
        assertTrue(device.run("product B00AUDIO03").contains("product B00AUDIO03: formats [LC_128_44100_stereo]"));
        // The archive batch already stored B00AUDIO03's product, so this lookup sends no request
        // of its own.
        assertEquals(0, productRequests("B00AUDIO03"));
    }

    @Test
    public void theContentSizeIsTheAudioFilePlusTheSyncFile() throws Exception {
        assertTrue(device.run("add B00EBOOK01 EBOK First Book").contains("sync file downloaded for B00EBOOK01"));
        long audio = new File(device.audibleDir(), "B00AUDIO01.aax").length();
        long sync = new File(device.audibleDir(), "syncfiles/SYNC_ACR_01.sync").length();
        String out = device.run("size B00AUDIO01");
        assertTrue(out, sync > 0 && out.contains("content size of B00AUDIO01: " + (audio + sync) + " bytes"));
    }
}
