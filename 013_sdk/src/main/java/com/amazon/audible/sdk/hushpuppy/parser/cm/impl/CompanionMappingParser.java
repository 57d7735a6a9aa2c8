/*
 * Parses a companion mapping JSON file on a pool thread and relays the resulting parse events to
 * registered listeners. parse checks its arguments on the caller's thread, then queues a task on
 * ThreadPool that streams the file through the shared JSONParser into a
 * CompanionMappingContentHandler. That handler is given this object as its listener, so it can
 * call back onParseEvent and onParseComplete, which forward each call to every entry in the
 * listener set. Both forwarding methods hold the set's lock while iterating, so addListener and
 * removeListener from other threads wait until a notification pass ends.
 */
package com.amazon.audible.sdk.hushpuppy.parser.cm.impl;

import com.amazon.audible.sdk.hushpuppy.domain.CompanionMappingCallType;
import com.amazon.audible.sdk.hushpuppy.parser.cm.ICMParserListener;
import com.amazon.audible.sdk.hushpuppy.parser.cm.ICompanionMappingParser;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.ebook.util.thread.ThreadPool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Acts on both sides: as the content handler's listener it receives events, and as the public
 * parser it keeps the listeners those events are passed on to.
 */
public class CompanionMappingParser implements ICMParserListener, ICompanionMappingParser {

    private static final Log LOG = Log.getLogger(CompanionMappingParser.class.getName());
    private static final LogMessage PARSE_ERROR_LOG = new LogMessage("Parsing Error", new String[]{"Exception"});
    private static final LogMessage PARSE_STATE_LOG = new LogMessage("Parsing state", new String[]{"Message"});
    private static final LogMessage NOTIFY_LOG = new LogMessage("notifyListeners", new String[]{"notifyMessage"});
    private static final LogMessage NOTIFY_EXCEPTION_LOG = new LogMessage("Exception during Notify", new String[]{"notifyException", "exception"});
    private static final LogMessage NOTIFY_FINISH_LOG = new LogMessage("notifyFinishListeners", new String[]{"finishState", "finishCode", "finishMessage"});

    /*
     * thread name
     */
    private static final String THREAD_NAME = "ParsedCMRelationshipAndNotifyThread";

    /**
     * One parser instance serves every parse call and is reset in the finally block after each
     * file.
     */
    private final JSONParser jsonParser;

    // Synchronized set; iterations lock on the set itself
    private final Set<ICMParserListener> listeners;

    /**
     * Callers supply the parser and the set here. Locking on the set during notification only
     * excludes concurrent add and remove when the set's own methods lock on the set itself, as
     * Collections.synchronizedSet does.
     */
    CompanionMappingParser(final JSONParser jsonParser, final Set<ICMParserListener> listeners) {
        this.jsonParser = jsonParser;
        this.listeners = listeners;
    }

    private CompanionMappingParser() {
        this(new JSONParser(), Collections.synchronizedSet(new HashSet<ICMParserListener>()));
    }

    /**
     * Holder class: INSTANCE is built when getInstance first touches this class, and JVM class
     * initialization makes that happen once.
     */
    private static final class InstanceHolder {
        private static CompanionMappingParser INSTANCE = new CompanionMappingParser();
    }

    public static final CompanionMappingParser getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public void addListener(final ICMParserListener listener) {
        // Null is rejected here, so the null skips in the notify loops only matter for entries put
        // into the set by other means, such as a set passed to the constructor.
        if (null != listener && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(final ICMParserListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void parse(final File file, final CompanionMappingCallType type, final boolean deleteAfterParse) throws IllegalArgumentException {

        // Only null arguments fail fast. A missing or unreadable file is not reported to the
        // caller; it appears later as a logged FileNotFoundException on the pool thread.
        if (null == file || null == type) {
            throw new IllegalArgumentException(
                    "Null File or Null CompanionMappingCallType passed for parsing. CM Parsing rejected.");
        } else {
            ThreadPool.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    Reader reader = null;

                    try {
                        reader = new FileReader(file);
                        // Taken after the file is opened, so the time spent opening it is not
                        // counted in the start time handed to the handler.
                        final long startTime = new Date().getTime();
                        jsonParser.parse(reader, new CompanionMappingContentHandler(type, startTime,
                                CompanionMappingParser.this));

                        LOG.logInfo(PARSE_STATE_LOG, new String[]{"Successfully Parsed"}, "After Parsing JSON");
                    } catch (final FileNotFoundException foe) {
                        LOG.logError(PARSE_ERROR_LOG, new String[]{foe.getMessage()}, foe.getStackTrace().toString());
                    } catch (IOException | ParseException e) {
                        LOG.logError(PARSE_ERROR_LOG, new String[]{e.getMessage()}, e.getStackTrace().toString());
                    } finally {
                        // Runs after success or failure, so the next file starts from a fresh
                        // parser state.
                        jsonParser.reset();
                        try {
                            if (null != reader) {
                                reader.close();
                            }

                            // Cleanup the file from file system
                            if (deleteAfterParse) {
                                // Runs after the reader is closed and whether or not parsing
                                // succeeded. If close throws, this step is skipped, because both
                                // sit in the same try. A failed delete is only logged.
                                if (!file.delete()) {
                                    // File does not exist, is a directory rather than a regular file, or for some
                                    // other reason cannot be deleted
                                    LOG.error("Failed to remove the companion mapping response file... "
                                            + file.getName());
                                }
                            }
                        } catch (final IOException e1) {
                            // Log the error in case closing of reader fails
                            LOG.logError(PARSE_ERROR_LOG, new String[]{e1.getMessage()}, e1.getStackTrace().toString());
                        }
                    }
                }
            }, THREAD_NAME);
        }
    }

    @Override
    public void onParseEvent(final CompanionMappingParseEvent event) {
        AudibleSdkUtil.logInfo(LOG, NOTIFY_LOG, new String[]{"Received Relationship parsed callback"}, null);

        AudibleSdkUtil.logDebug(LOG, "Relationship Parsed. " + event.getRelationship().toString());

        // The lock is held across every listener callback, so a slow listener delays others that
        // are registering or removing listeners.
        synchronized (listeners) {
            final Iterator<ICMParserListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                final ICMParserListener listenerEntry = iterator.next();
                if (null == listenerEntry) {
                    continue;
                }
                // Each listener's exception is caught and logged on its own, so one failing
                // listener does not stop delivery to the rest.
                try {
                    listenerEntry.onParseEvent(event);
                } catch (final Exception e) {
                    LOG.logError(NOTIFY_EXCEPTION_LOG, new String[] {"Notify Exception", e.getMessage()}, e.getStackTrace().toString());
                }
            }
        }
    }

    @Override
    public void onParseComplete(final boolean isSuccess, final CompanionMappingCallType type, final long startTime,
                                final long endTime, final int resultCode, final String resultMessage) {
        // log the parse completion, then notify the registered listeners
        AudibleSdkUtil.logInfo(LOG, NOTIFY_FINISH_LOG, new String[]{isSuccess ? "Success" : "Error", "" + resultCode, resultMessage}, null);

        // Same locking and per-listener isolation as onParseEvent; the parse outcome, timing and
        // result code are passed through unchanged.
        synchronized (listeners) {
            final Iterator<ICMParserListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                final ICMParserListener listenerEntry = iterator.next();
                if (null == listenerEntry) {
                    continue;
                }
                try {
                    listenerEntry.onParseComplete(isSuccess, type, startTime, endTime, resultCode, resultMessage);
                } catch (final Exception e) {
                    LOG.logError(NOTIFY_EXCEPTION_LOG, new String[] {"Notify Exception", e.getMessage()}, e.getStackTrace().toString());
                }
            }
        }
    }
}
