// Stands in for the device framework's class com.amazon.kindle.util.lipc.LipcEvent.
package com.amazon.kindle.util.lipc;

/**
 * A LIPC event: its name, the service that sent it and its arguments.
 */
public class LipcEvent {
    private final String source;
    private final String eventName;
    private final String[] args;

    public LipcEvent(String source, String eventName, String[] args) {
        this.source = source;
        this.eventName = eventName;
        this.args = args.clone();
    }

    public String getEventName() {
        return eventName;
    }

    /**
     * @return the index-th argument (from 0)
     */
    public String getStringArg(int index) {
        return args[index];
    }

    @Override
    public String toString() {
        return source + " " + eventName + " " + String.join(" ", args);
    }
}
