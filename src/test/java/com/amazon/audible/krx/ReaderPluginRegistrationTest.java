/*
 * Checks on one started device that the plugin registers its reader handler and content dependency
 * provider only while signed in to a marketplace it supports, and drops both again at sign-out.
 */
package com.amazon.audible.krx;

import static org.junit.Assert.assertTrue;

import com.amazon.kindle.restricted.runtime.Device;

import org.junit.Test;

public class ReaderPluginRegistrationTest {

    @Test
    public void registersWithTheReaderOnlyWhenSignedInToASupportedMarketplace() throws Exception {
        Device device = Device.start();
        assertTrue(device.run("reader").contains("reader handlers: []"));
        // This sign-in yields a marketplace configuration, yet the next reader listing must still
        // show no providers, so having a configuration alone registers nothing.
        assertTrue(device.run("signin A13V1IB3VIYZZH").contains("marketplace configuration available"));
        assertTrue(device.run("reader").contains("content dependency providers: []"));
        device.run("signout");

        device.run("signin ATVPDKIKX0DER");
        String reader = device.run("reader");
        assertTrue(reader, reader.contains("reader handlers: [EbookOpenCloseAudibleHandler]"));
        assertTrue(reader, reader.contains("content dependency providers: [AudibleContentDependencyStatusProvider]"));

        device.run("signout");
        reader = device.run("reader");
        assertTrue(reader, reader.contains("reader handlers: []")
                && reader.contains("content dependency providers: []"));
    }
}
