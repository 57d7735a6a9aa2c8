/*
 * Signs in to one marketplace and checks that the configuration becomes available and lists its
 * endpoints. It then signs in to a second marketplace that the configuration does not cover.
 */
package com.amazon.audible.sdk.hushpuppy.services.pfm;

import static org.junit.Assert.assertTrue;

import com.amazon.kindle.restricted.runtime.Device;

import org.junit.Test;

public class MarketplaceConfigurationTest {

    @Test
    public void signingInDownloadsTheConfigurationAndShowsTheUsEndpoints() throws Exception {
        Device device = Device.start();

        String signedIn = device.run("signin ATVPDKIKX0DER");
        assertTrue(signedIn, signedIn.contains("marketplace configuration available"));

        String shown = device.run("marketplace");
        assertTrue(shown, shown.contains("marketplace ATVPDKIKX0DER: known true, supported true"));
        // The full-mapping URL is shown with its %b placeholder still unfilled.
        assertTrue(shown, shown.contains("companion mapping full: https://cm.example.com/1.0/us/full?full=%b"));
        assertTrue(shown, shown.contains("buy: https://www.example.com/hp/buy"));

        device.run("signout");
        device.run("signin A1PA6795UKMFR9");
        // After signing out and back in with a marketplace absent from the configuration, that
        // marketplace is reported as neither known nor supported.
        assertTrue(device.run("marketplace").contains("marketplace A1PA6795UKMFR9: known false, supported false"));
    }
}
