/*
 * Turns Wi-Fi off before sign-in, so the marketplace configuration download cannot complete:
 * nothing becomes available and no marketplace codes are loaded. Turning Wi-Fi on lets the waiting
 * download finish, after which the signed-in marketplace is known and supported.
 */
package com.amazon.audible.sdk.hushpuppy.services.pfm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.kindle.restricted.runtime.Device;

import org.junit.Test;

public class MarketplaceDownloadWaitsForWifiTest {

    @Test
    public void theDownloadWaitsForWifi() throws Exception {
        Device device = Device.start();
        device.run("wifi off");

        assertFalse(device.run("signin ATVPDKIKX0DER").contains("marketplace configuration available"));
        assertTrue(device.run("marketplace").contains("marketplace codes: []"));

        assertTrue(device.run("wifi on").contains("marketplace configuration available"));
        assertTrue(device.run("marketplace").contains("known true, supported true"));
    }
}
