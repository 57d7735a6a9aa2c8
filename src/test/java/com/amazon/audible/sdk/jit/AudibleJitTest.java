/*
 * Checks that a new sign-in after WebStandIn.setMembershipActive(true) changes the reported
 * membership from no to yes. It also checks that the answer is written to the membership file as
 * the single byte 1.
 */
package com.amazon.audible.sdk.jit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.kindle.restricted.runtime.Device;
import com.amazon.kindle.restricted.runtime.WebStandIn;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class AudibleJitTest {

    @Test
    public void membershipIsAnActiveAudibleListenerSubscription() throws Exception {
        Device device = Device.start();
        device.run("signin ATVPDKIKX0DER");
        assertTrue(device.run("membership").contains("active Audible membership: no"));

        WebStandIn.setMembershipActive(true);
        device.run("signout");
        device.run("signin ATVPDKIKX0DER");

        assertTrue(device.run("membership").contains("active Audible membership: yes"));
        device.run("membership");
        assertArrayEquals(new byte[] {1},
                Files.readAllBytes(new File(device.root, "var/local/data/" + AudibleJitImpl.MEMBERSHIP_FILE_NAME).toPath()));
        // There are three membership queries and two sign-ins but exactly two customer-information
        // requests in the log, so at least one query is answered without a request.
        assertEquals(2, Files.readAllLines(new File(device.root, WebStandIn.LOG_NAME).toPath()).stream()
                .filter(line -> line.contains("/customer/information?")).count());
    }
}
