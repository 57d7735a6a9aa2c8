/*
 * Signs in and confirms the mapping holds the 01 pair, then signs out and checks that the pair is
 * gone whether it is looked up from the ebook side or the audiobook side, so sign-out clears both
 * directions of the mapping and not just one.
 */
package com.amazon.audible.sdk.hushpuppy.services.cm;

import static org.junit.Assert.assertTrue;

import com.amazon.kindle.restricted.runtime.Device;

import org.junit.Test;

public class CompanionMappingSignOutTest {

    @Test
    public void signingOutClearsTheRelationships() throws Exception {
        Device device = Device.start();
        device.run("signin ATVPDKIKX0DER");
        assertTrue(device.run("companion B00EBOOK01").contains("audiobook B00AUDIO01"));

        device.run("signout");

        assertTrue(device.run("companion B00EBOOK01").contains("no companion for B00EBOOK01"));
        assertTrue(device.run("companion B00AUDIO01").contains("no companion for B00AUDIO01"));
    }
}
