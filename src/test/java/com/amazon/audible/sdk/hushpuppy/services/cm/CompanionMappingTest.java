/*
 * Adds two ebooks and one audiobook, signs in, and checks the full companion mapping fetched at
 * sign-in, both through the companion lookup command and in the catalog entries.
 */
package com.amazon.audible.sdk.hushpuppy.services.cm;

import static org.junit.Assert.assertTrue;

import com.amazon.kindle.restricted.runtime.Device;

import org.junit.BeforeClass;
import org.junit.Test;

public class CompanionMappingTest {
    private static Device device;

    @BeforeClass
    public static void signIn() throws Exception {
        device = Device.start();
        device.run("add B00EBOOK01 EBOK First Book");
        device.run("add B00AUDIO01 AUDI First Book");
        device.run("add B00EBOOK02 EBOK Second Book");
        device.run("signin ATVPDKIKX0DER");
    }

    @Test
    public void theFullMappingIsFetchedAndStoredAtSignIn() {
        assertTrue(device.run("companion B00EBOOK01").contains("companion of B00EBOOK01: audiobook B00AUDIO01"));
        assertTrue(device.run("companion B00AUDIO01").contains("companion of B00AUDIO01: ebook B00EBOOK01"));
        // EBOOK02 is in the library but has no pair on the server, and EBOOK09 is not known at
        // all; both report no companion.
        assertTrue(device.run("companion B00EBOOK02").contains("no companion for B00EBOOK02"));
        assertTrue(device.run("companion B00EBOOK09").contains("no companion for B00EBOOK09"));
    }

    @Test
    public void theEntriesOfAnOwnedPairCarryEachOthersKey() {
        String catalog = device.run("catalog");
        // (?s) lets .* cross lines, while [^\n]* keeps cdeKey and companionCdeKey on the same
        // catalog line.
        assertTrue(catalog, catalog.matches("(?s).*cdeKey=B00EBOOK01,[^\\n]*companionCdeKey=B00AUDIO01.*"));
        assertTrue(catalog, catalog.matches("(?s).*cdeKey=B00AUDIO01,[^\\n]*companionCdeKey=B00EBOOK01.*"));
        // The unpaired ebook's line ends with displayTags=[NEW] followed by the closing brace,
        // with no companion key on it.
        assertTrue(catalog, catalog.matches("(?s).*cdeKey=B00EBOOK02,[^\\n]*displayTags=\\[NEW\\]}.*"));
    }
}
