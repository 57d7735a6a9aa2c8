/*
 * Connects the sync library's integration hooks to the SDK. createLogger wraps an SDK Log, looked
 * up by the class's name, in a local adapter that forwards each ILogger call one to one, with warn
 * mapped to warning. reportIntegrationFailure records a single metrics event.
 */
package com.amazon.audible.sdk.hushpuppy.syncfile.impl;

import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.ebook.util.log.Log;
import com.audible.hushpuppy.sync.SyncIntegration;

/**
 * Where the com.audible.hushpuppy.sync code meets the com.amazon.audible.sdk code.
 */
public class HushpuppySyncIntegration implements SyncIntegration.IDelegate {

    /**
     * Map the SyncIntegration.ILogger to Log.
     */
    public SyncIntegration.ILogger createLogger(final Class clz) {

        // Local adapter that holds the Log it was built with and delegates every level directly,
        // so log names and levels follow the SDK logger's settings.
        class LogAdapter implements SyncIntegration.ILogger {
            Log log;

            public LogAdapter(final Log log) {
                this.log = log;
            }

            public void trace(final String message) {
                log.trace(message);
            }

            public void debug(final String message) {
                log.debug(message);
            }

            public void info(final String message) {
                log.info(message);
            }

            public void warn(final String message) {
                log.warning(message);
            }

            public void warn(final String message, final Throwable t) {
                log.warning(message, t);
            }

            public void error(final String message) {
                log.error(message);
            }

            public void error(final String message, final Throwable t) {
                log.error(message, t);
            }
        }

        return new LogAdapter(Log.getLogger(clz.getName()));
    }

    /**
     * Reports the sync integration failure metric.
     */
    public void reportIntegrationFailure() {
        // Logged under the same WhisperSyncForVoice category that the sync file controller uses
        // for its own events.
        MetricsUtils.getInstance().logEvent("WhisperSyncForVoice", "HushpuppySyncIntegrationFailed");
    }
}
