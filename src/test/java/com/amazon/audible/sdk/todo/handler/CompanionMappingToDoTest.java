/*
 * Checks that an AUCM companion mapping item starts a mapping download under the first
 * marketplace, seen as a changes request in the WebStandIn log. Under the second marketplace it is
 * refused with status 2.
 */
package com.amazon.audible.sdk.todo.handler;

import static org.junit.Assert.assertTrue;

import com.amazon.kindle.restricted.runtime.Device;
import com.amazon.kindle.restricted.runtime.WebStandIn;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class CompanionMappingToDoTest {
    /**
     * The item carries no key, only the action and the type.
     */
    private static final String ITEM = "todo legacy.DOWNLOAD.AUCM {\"action\":\"DOWNLOAD\",\"type\":\"AUCM\"}";

    @Test
    public void aMappingItemAsksForANewMappingWhereTheMarketplaceIsSupported() throws Exception {
        Device device = Device.start();
        device.run("signin ATVPDKIKX0DER");

        assertTrue(device.run(ITEM).contains("status 1 CMDownloadStarted"));
        String requests = new String(Files.readAllBytes(new File(device.root, WebStandIn.LOG_NAME).toPath()), "UTF-8");
        assertTrue(requests, requests.contains("GET /cm.example.com/1.0/us/changes?"));

        device.run("signout");
        device.run("signin A1PA6795UKMFR9");
        assertTrue(device.run(ITEM).contains("status 2 CurrentMarketplaceNotSupported"));
    }
}
