// Stands in for the device framework's class com.amazon.ebook.util.log.LogMessage.
package com.amazon.ebook.util.log;

/**
 * A named log message with the names of its parameters.
 */
public class LogMessage {
    private final String id;
    private final String[] paramNames;

    public LogMessage(String id) {
        this(id, new String[0]);
    }

    public LogMessage(String id, String[] paramNames) {
        this.id = id;
        this.paramNames = paramNames == null ? new String[0] : paramNames;
    }

    public String getId() {
        return id;
    }

    /**
     * Renders the message as "id: name=value, ...".
     */
    String render(String[] values) {
        StringBuilder sb = new StringBuilder(id);
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                sb.append(i == 0 ? ": " : ", ");
                sb.append(i < paramNames.length ? paramNames[i] : "arg" + i).append('=').append(values[i]);
            }
        }
        return sb.toString();
    }
}
