package com.amazon.audible.sdk.todo.handler;

import static org.junit.Assert.assertTrue;

import com.amazon.kindle.restricted.runtime.Device;

import org.junit.Test;

public class UpdateAnnotationsToDoTest {

    @Test
    public void theServersSidecarBookmarksAreMerged() throws Exception {
        Device device = Device.start();
        device.run("signin ATVPDKIKX0DER");
        device.run("add B00AUDIO01 AUDI First Book");
        device.run("bookmark add B00AUDIO01 5000 not on the server");

        String shown = device.run("todo legacy.UPD_ANOT.AUDI "
                + "{\"action\":\"UPD_ANOT\",\"key\":\"B00AUDIO01\",\"type\":\"AUDI\"}");

        assertTrue(shown, shown.contains("status 1 annotationsUpdated"));
        assertTrue(device.run("bookmarks B00AUDIO01").contains("2 bookmark(s) of B00AUDIO01\n"
                + "bookmark B00AUDIO01 at 600000 ms: The storm begins\nbookmark B00AUDIO01 at 1200000 ms: (no note)"));
    }
}
