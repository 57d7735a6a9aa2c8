// Stands in for the device framework's class com.amazon.kindle.restricted.webservices.todo.ToDoItem.
package com.amazon.kindle.restricted.webservices.todo;

/**
 * An item of the servers' ToDo list: its id, its topic (e.g. "legacy.download.audi") and its payload (JSON text).
 */
public class ToDoItem {
    private final String id;
    private final String topic;
    private final String payload;

    public ToDoItem(String id, String topic, String payload) {
        this.id = id;
        this.topic = topic;
        this.payload = payload;
    }

    public String getId() {
        return id;
    }

    public String getTopic() {
        return topic;
    }

    /**
     * @return the item's payload, a JSON object as text, or null
     */
    public String getPayload() {
        return payload;
    }
}
