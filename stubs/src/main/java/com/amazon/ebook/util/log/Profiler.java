// Stands in for the device framework's class com.amazon.ebook.util.log.Profiler.
package com.amazon.ebook.util.log;

/**
 * Measures the time from its creation to {@link #dump()}, and logs it at debug level.
 */
public class Profiler {
    private static final Log LOG = Log.getLogger("Profiler");

    private final String name;
    private final Log log;
    private final long start = System.currentTimeMillis();

    public Profiler(String name) {
        this(name, LOG);
    }

    /**
     * A profiler that logs to the given logger.
     */
    public Profiler(String name, Log log) {
        this.name = name;
        this.log = log;
    }

    /**
     * Logs the time since the profiler was made.
     */
    public void dump() {
        if (Log.isDebugEnabled()) {
            log.debug(name + ": " + (System.currentTimeMillis() - start) + " ms");
        }
    }
}
