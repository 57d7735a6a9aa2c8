// Stands in for the device framework's class com.amazon.ebook.util.log.Profiler.
package com.amazon.ebook.util.log;

/**
 * Measures the time from its creation to {@link #dump()}, and logs it at debug level.
 */
public class Profiler {
    private static final Log LOG = Log.getLogger("Profiler");

    private final String name;
    private final long start = System.currentTimeMillis();

    public Profiler(String name) {
        this.name = name;
    }

    /**
     * Logs the time since the profiler was made.
     */
    public void dump() {
        if (Log.isDebugEnabled()) {
            LOG.debug(name + ": " + (System.currentTimeMillis() - start) + " ms");
        }
    }
}
