/*
 * Checks how to-do topics are matched by letter case. The handler of AUDI items is expected to
 * take a topic in mixed case and to refuse a topic of another type. Other handlers are expected to
 * take a topic only as they spell it.
 */
package com.amazon.audible.sdk.todo.handler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.kindle.restricted.runtime.Device;
import com.amazon.kindle.restricted.webservices.todo.ToDoItem;
import com.amazon.kindle.util.osgi.ServiceRegistry;

import org.junit.BeforeClass;
import org.junit.Test;

public class ToDoTopicRulesTest {
    private static Device device;

    @BeforeClass
    public static void start() throws Exception {
        device = Device.start();
    }

    @Test
    public void theAudibleHandlerTakesItsTopicsInAnyCase() {
        String shown = device.run("todo legacy.DOWNLOAD.Audi "
                + "{\"action\":\"OPEN\",\"key\":\"B00AUDIO01\",\"type\":\"AUDI\"}");

        // The topic counts as taken because the item gets as far as the action check, which then
        // rejects OPEN.
        assertTrue(shown, shown.contains("status 101 unknownAction"));
    }

    @Test
    public void theAudibleHandlerRefusesTheTopicsOfOtherTypes() {
        // Clears any output left over, so that the check below sees only what this call printed.
        device.output();
        // Calls the handler directly, with ServiceRegistry::getService as its service lookup, so
        // that its boolean result can be checked.
        boolean taken = new AudibleToDoHandler(ServiceRegistry::getService)
                .handleItem(new ToDoItem("rule", "legacy.download.ebok", "{}"));

        assertFalse(taken);
        assertTrue(device.output().contains("todo rule status 103 UnhandledTopic"));
    }

    @Test
    public void theOtherHandlersTakeTheirTopicsAsTheyAreSpelled() {
        String shown = device.run("todo legacy.upd_lphd.audi "
                + "{\"action\":\"UPD_LPHD\",\"key\":\"B00AUDIO01\",\"type\":\"AUDI\"}");

        assertTrue(shown, shown.contains("status 101 unsupportedTopic"));
    }
}
