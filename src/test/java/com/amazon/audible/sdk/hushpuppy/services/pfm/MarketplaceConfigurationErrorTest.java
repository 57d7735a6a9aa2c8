/*
 * Makes the marketplace configuration download fail by writing a 503 status into the headers file
 * served with the configuration XML. It then checks that sign-in reports the failure as an error
 * and never as available.
 */
package com.amazon.audible.sdk.hushpuppy.services.pfm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.kindle.restricted.runtime.Device;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class MarketplaceConfigurationErrorTest {

    @Test
    public void aFailureStatusReachesListenersAsAnError() throws Exception {
        Device device = Device.start();
        File pfm = new File(device.root, "web/cdn.example/1.0/hushpuppy-internationalization.xml.headers");
        Files.write(pfm.toPath(), "Status: 503\n".getBytes(StandardCharsets.UTF_8));

        String signedIn = device.run("signin ATVPDKIKX0DER");

        // The error message carries code 1 and the HTTP status.
        assertTrue(signedIn, signedIn.contains("marketplace configuration error 1: HTTP 503"));
        assertFalse(signedIn.contains("marketplace configuration available"));
    }
}
