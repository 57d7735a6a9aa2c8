// Stands in for the device framework's class com.amazon.kindle.restricted.webservices.todo.ToDo.
package com.amazon.kindle.restricted.webservices.todo;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * The device's ToDo channel: it hands each item from the servers to the handler registered for the item's topic
 * (topics are matched without regard to case) and takes back the status that the handler reports for the item,
 * which it hands on as the device sends it to the server: "todo ITEM status CODE TEXT".
 */
public class ToDo {
    private final Map<String, ToDoHandler> handlers = new ConcurrentHashMap<>();
    private final Consumer<String> server;

    /**
     * @param server hears each status reported, as the server would
     */
    public ToDo(Consumer<String> server) {
        this.server = server;
    }

    /**
     * Registers the handler of a topic, as the firmware does at the start.
     */
    public void registerHandler(String topic, ToDoHandler handler) {
        handlers.put(topic.toLowerCase(Locale.US), handler);
    }

    /**
     * Hands an item from the server to the handler of its topic.
     *
     * @return what the handler answered (true if it took the item), or null when no handler has the topic
     */
    public Boolean deliver(ToDoItem item) {
        ToDoHandler handler = handlers.get(item.getTopic().toLowerCase(Locale.US));
        return handler == null ? null : handler.handleItem(item);
    }

    /**
     * Reports the status of an item to the server.
     *
     * @param item the item, whose id the status is sent with
     * @param status the status code (1 done; 2 nothing to do; 101, 103, 200, 201 failed)
     * @param text the status text
     * @return true if the status was sent; false with no item to send it for
     */
    public boolean a(ToDoItem item, int status, String text) {
        if (item == null) {
            return false;
        }
        server.accept("todo " + item.getId() + " status " + status + " " + text);
        return true;
    }
}
