/*
 * Checks that with the audio property turned off before the device starts, signing in to a
 * supported marketplace still leaves the reader with no handlers and no content dependency
 * providers.
 */
package com.amazon.audible.krx;

import static org.junit.Assert.assertTrue;

import com.amazon.kindle.restricted.runtime.Device;

import org.junit.Test;

public class ReaderPluginWithoutAudioTest {

    @Test
    public void aDeviceWithoutAudioGetsNothingRegistered() throws Exception {
        System.setProperty("audio", "off");
        Device device = Device.start();
        assertTrue(device.run("signin ATVPDKIKX0DER").contains("marketplace configuration available"));
        String reader = device.run("reader");
        assertTrue(reader, reader.contains("reader handlers: []")
                && reader.contains("content dependency providers: []"));
    }
}
