// Stands in for the device framework's logger com.amazon.ebook.util.log.Log.
package com.amazon.ebook.util.log;

/**
 * A named logger writing to standard error. The level is read from the system property
 * "audible.log" (debug, info, warning, error; warning by default).
 */
public class Log {
    private static final int DEBUG = 0;
    private static final int INFO = 1;
    private static final int WARNING = 2;
    private static final int ERROR = 3;
    private static final String[] NAMES = {"DEBUG", "INFO", "WARNING", "ERROR"};
    private static final int THRESHOLD = threshold();

    /** The message logged when a framework service can't be found. */
    public static final LogMessage SERVICE_NOT_FOUND = new LogMessage("ServiceNotFound", new String[] {"service"});

    /** The message logged when registering for LIPC events fails, with the error code. */
    public static final LogMessage fMT = new LogMessage("LipcRegistrationFailed", new String[] {"errorCode"});

    /** The message logged when a part of the reader's user interface is not there, with its name. */
    public static final LogMessage fMP = new LogMessage("UiComponentMissing", new String[] {"component"});

    /** The message logged when the reader's chrome refuses a request. */
    public static final LogMessage fMN = new LogMessage("ChromeRequestFailed", null);

    private final String name;

    private Log(String name) {
        this.name = name;
    }

    public static Log getLogger(String name) {
        return new Log(name);
    }

    public static boolean isDebugEnabled() {
        return THRESHOLD <= DEBUG;
    }

    private static int threshold() {
        String level = System.getProperty("audible.log", "warning").toUpperCase();
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(level)) {
                return i;
            }
        }
        return WARNING;
    }

    private void write(int level, String text, Throwable t) {
        if (level < THRESHOLD) {
            return;
        }
        System.err.println(NAMES[level] + " " + name + ": " + text + (t == null ? "" : " (" + t + ")"));
    }

    private void write(int level, LogMessage msg, String[] params, String detail, Throwable t) {
        if (level >= THRESHOLD) {
            write(level, msg.render(params) + (detail == null ? "" : " - " + detail), t);
        }
    }

    public void debug(String text) {
        write(DEBUG, text, null);
    }

    public void trace(String text) {
        write(DEBUG, text, null);
    }

    public void debug(String text, Throwable t) {
        write(DEBUG, text, t);
    }

    public void debug(LogMessage msg) {
        write(DEBUG, msg, null, null, null);
    }

    public void info(String text) {
        write(INFO, text, null);
    }

    public void info(LogMessage msg) {
        write(INFO, msg, null, null, null);
    }

    public void info(LogMessage msg, String[] params, String detail) {
        write(INFO, msg, params, detail, null);
    }

    public void info(LogMessage msg, String[] params, String detail, Throwable t) {
        write(INFO, msg, params, detail, t);
    }

    public void warning(String text) {
        write(WARNING, text, null);
    }

    public void warning(String text, Throwable t) {
        write(WARNING, text, t);
    }

    public void warning(LogMessage msg, String[] params, String detail) {
        write(WARNING, msg, params, detail, null);
    }

    public void warning(LogMessage msg, String[] params, String detail, Throwable t) {
        write(WARNING, msg, params, detail, t);
    }

    public void error(String text) {
        write(ERROR, text, null);
    }

    public void error(String text, Throwable t) {
        write(ERROR, text, t);
    }

    public void error(LogMessage msg) {
        write(ERROR, msg, null, null, null);
    }

    public void error(LogMessage msg, String[] params, String detail) {
        write(ERROR, msg, params, detail, null);
    }

    public void error(LogMessage msg, String[] params, String detail, Throwable t) {
        write(ERROR, msg, params, detail, t);
    }

    public void logDebug(LogMessage msg) {
        write(DEBUG, msg, null, null, null);
    }

    public void logDebug(LogMessage msg, String[] params, String detail) {
        write(DEBUG, msg, params, detail, null);
    }

    public void logEvent(LogMessage msg) {
        write(INFO, msg, null, null, null);
    }

    public void logInfo(LogMessage msg, String[] params, String detail) {
        write(INFO, msg, params, detail, null);
    }

    public void logWarning(LogMessage msg, String[] params, String detail) {
        write(WARNING, msg, params, detail, null);
    }

    public void logWarning(LogMessage msg, String[] params, String detail, Throwable t) {
        write(WARNING, msg, params, detail, t);
    }

    public void logError(LogMessage msg, String detail) {
        write(ERROR, msg, null, detail, null);
    }

    public void logError(LogMessage msg, String[] params, String detail) {
        write(ERROR, msg, params, detail, null);
    }

    public void logError(LogMessage msg, String[] params, String detail, Throwable t) {
        write(ERROR, msg, params, detail, t);
    }

    public void logException(LogMessage msg, String[] params, String detail, Throwable t) {
        write(ERROR, msg, params, detail, t);
    }
}
