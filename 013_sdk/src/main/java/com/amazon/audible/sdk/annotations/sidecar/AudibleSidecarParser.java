/*
 * Reads a downloaded sidecar JSON file and turns its records into one last-heard position plus a
 * list of bookmarks for a single key. parseSidecar opens the file as UTF-8, parses it with
 * json-simple and hands the top-level object to parseAnnotations. parseAnnotations walks the
 * payload's records, sending last-heard records to parseLastHeard and bookmark and note records to
 * parseBookmark. Bookmarks and notes are merged by start position. Missing numbers and dates fall
 * back to defaults. A bad bookmark record is logged and skipped, while file and top-level failures
 * are rethrown as RuntimeException. A single shared instance is reached through getInstance.
 */
package com.amazon.audible.sdk.annotations.sidecar;

import com.amazon.audible.sdk.annotations.domain.AnnotationType;
import com.amazon.audible.sdk.annotations.domain.AudibleBookmark;
import com.amazon.audible.sdk.annotations.domain.AudibleLPH;
import com.amazon.audible.sdk.annotations.domain.AudibleSidecarAnnotations;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class AudibleSidecarParser
{
    private static final Log LOG = Log.getLogger(AudibleSidecarParser.class.getSimpleName());
    private static final LogMessage jsonParseErrorMessage = new LogMessage("JsonParseError", new String[] { "file" });
    private static final LogMessage bookmarkParseErrorMessage = new LogMessage("JsonBookmarkParseError", new String[] { "recordJson" });
    private static final LogMessage fileNotExistMessage = new LogMessage("FileDoesNotExist error", new String[] { "file" });
    private static final LogMessage fileReadErrorMessage = new LogMessage("FileRead error", new String[] { "file" });
    private static final LogMessage streamClosingErrorMessage = new LogMessage("InputStreamClosing error", new String[] { "file" });
    private static final LogMessage parsingSuccessMessage = new LogMessage("SidecarParsingSuccessful", new String[] { "asin" });
    private static final String PAYLOAD_KEY = "payload";
    private static final String KEY_KEY = "key";
    private static final String RECORDS_KEY = "records";
    private static final String TYPE_KEY = "type";
    private static final String LAST_HEARD_TYPE = "audible.last_heard";
    private static final String BOOKMARK_TYPE = "audible.bookmark";
    private static final String NOTE_TYPE = "audible.note";
    private static final String START_POSITION_KEY = "startPosition";
    private static final String CREATION_TIME_KEY = "creationTime";
    private static final String LAST_MODIFICATION_TIME_KEY = "lastModificationTime";
    private static final String TEXT_KEY = "text";
    /**
     * Timestamps must match this pattern with milliseconds, and they are read as UTC.
     */
    private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final TimeZone UTC_TIMEZONE;
    private static final int DEFAULT_POSITION = 0;
    /**
     * Parses to one second after the epoch in UTC. This is the creation time used when a record
     * has no creationTime.
     */
    private static final String DEFAULT_DATE_STRING = "1970-01-01 00:00:01.0";
    
    /**
     * Protected, so only subclasses and this package can create instances beside the shared
     * singleton.
     */
    protected AudibleSidecarParser() {
    }
    
    public static AudibleSidecarParser getInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    public AudibleSidecarAnnotations parseSidecar(final String filePath) throws Exception {
        // A missing file is logged and rejected before any stream is opened.
        if (!Files.exists(Paths.get(filePath))) {
            AudibleSidecarParser.LOG.error(AudibleSidecarParser.fileNotExistMessage, new String[] { filePath }, null);
            throw new RuntimeException("sidecar file does not exist");
        }
        InputStreamReader isr = null;
        try {
            isr = new InputStreamReader(new FileInputStream(filePath), StandardCharsets.UTF_8);
            final JSONParser parser = new JSONParser();
            // The top-level value must be a JSON object. A failed cast here is caught by the
            // general handler below.
            final JSONObject jsonArray = (JSONObject)parser.parse(isr);
            return this.parseAnnotations(jsonArray);
        }
        catch (IOException e) {
            AudibleSidecarParser.LOG.error(AudibleSidecarParser.fileReadErrorMessage, new String[] { filePath }, null);
            throw new RuntimeException("Error when reading sidecar file", e);
        }
        catch (Exception e2) {
            AudibleSidecarParser.LOG.logException(AudibleSidecarParser.jsonParseErrorMessage, new String[] { filePath }, "Error when parsing sidecar file", e2);
            throw new RuntimeException("Error when parsing sidecar file", e2);
        }
        finally {
            // The reader is closed on every path. A failure to close is only logged, so it does
            // not replace the result or the exception already in flight.
            if (isr != null) {
                try {
                    isr.close();
                }
                catch (IOException e3) {
                    AudibleSidecarParser.LOG.error(AudibleSidecarParser.streamClosingErrorMessage, new String[] { filePath }, null);
                }
            }
        }
    }
    
    private AudibleSidecarAnnotations parseAnnotations(final JSONObject jsonPayload) {
        // The payload object is required. If it is absent, the next line fails with
        // NullPointerException, which parseSidecar wraps.
        final JSONObject payloadObject = (JSONObject)jsonPayload.get("payload");
        final String asin = (String)payloadObject.get("key");
        // This default, at position 0 with the current time, is returned when no last-heard record
        // parses.
        AudibleLPH lph = new AudibleLPH(asin, 0L, new Date(), AnnotationType.REMOTE_LPH);
        final List<AudibleBookmark> bookmarkList = new ArrayList<AudibleBookmark>();
        final JSONArray recordsArray = (JSONArray)payloadObject.get("records");
        // When there are no records, or the records array is absent, the result has an empty
        // bookmark list.
        if (recordsArray != null && !recordsArray.isEmpty()) {
            // Keyed by start position, so each position holds one entry, and the values come out
            // in the order each position was first seen.
            final Map<Long, AudibleBookmark> bookmarks = new LinkedHashMap<Long, AudibleBookmark>();
            for (final Object record : recordsArray) {
                final JSONObject jsonRecord = (JSONObject)record;
                final String type = (String)jsonRecord.get("type");
                // A later last-heard record replaces an earlier one. A record that fails to parse
                // keeps the previous value.
                if ("audible.last_heard".equals(type)) {
                    lph = this.parseLastHeard(asin, jsonRecord, lph);
                }
                else {
                    // Records of any other type are ignored.
                    if (!"audible.bookmark".equals(type) && !"audible.note".equals(type)) {
                        continue;
                    }
                    AudibleBookmark bookmark = null;
                    try {
                        bookmark = this.parseBookmark(asin, jsonRecord);
                    }
                    catch (ParseException | NumberFormatException e) {
                        AudibleSidecarParser.LOG.logException(AudibleSidecarParser.bookmarkParseErrorMessage, new String[] { String.valueOf(jsonRecord) }, "Error parsing bookmark entry", e);
                        continue;
                    }
                    // A plain bookmark at a position already taken is dropped. For example, a
                    // bookmark at 5000 followed by a note at 5000 leaves one entry with the note's
                    // text and update time and the bookmark's creation date.
                    if (bookmarks.containsKey(bookmark.getStartPosition())) {
                        final AudibleBookmark existingBookmark = bookmarks.get(bookmark.getStartPosition());
                        // A note at an existing position replaces it but keeps the original creation date
                        if ("audible.note".equals(type)) {
                            bookmarks.put(bookmark.getStartPosition(), this.mergeNote(bookmark, existingBookmark));
                        }
                    }
                    else {
                        bookmarks.put(bookmark.getStartPosition(), bookmark);
                    }
                }
            }
            bookmarkList.addAll(bookmarks.values());
        }
        AudibleSdkUtil.logInfo(AudibleSidecarParser.LOG, AudibleSidecarParser.parsingSuccessMessage, new String[] { asin }, "Sidecar parsing successful");
        return new AudibleSidecarAnnotations(lph, bookmarkList);
    }
    
    /**
     * If either field is malformed, the caller's current value is returned unchanged instead of
     * throwing.
     */
    private AudibleLPH parseLastHeard(final String asin, final JSONObject jsonRecord, final AudibleLPH lph) {
        try {
            final long startPosition = parseLongOrZero(jsonRecord.get("startPosition"));
            final Date creationTime = parseDateOrDefault(jsonRecord.get("creationTime"), parseDate("1970-01-01 00:00:01.0"));
            return new AudibleLPH(asin, startPosition, creationTime, AnnotationType.REMOTE_LPH);
        }
        catch (ParseException | NumberFormatException e) {
            return lph;
        }
    }
    
    /**
     * lastModificationTime defaults to the parsed creation time, and text is null when the record
     * has none. A malformed position or date propagates to parseAnnotations.
     */
    private AudibleBookmark parseBookmark(final String asin, final JSONObject jsonRecord) throws ParseException {
        final long startPosition = parseLongOrZero(jsonRecord.get("startPosition"));
        final Date creationTime = parseDateOrDefault(jsonRecord.get("creationTime"), parseDate("1970-01-01 00:00:01.0"));
        final Date lastUpdateTime = parseDateOrDefault(jsonRecord.get("lastModificationTime"), creationTime);
        final String textContent = (String)jsonRecord.get("text");
        return new AudibleBookmark(asin, startPosition, textContent, creationTime, lastUpdateTime);
    }
    
    private AudibleBookmark mergeNote(final AudibleBookmark bookmark, final AudibleBookmark existingBookmark) {
        return new AudibleBookmark(bookmark.getAsin(), bookmark.getStartPosition(), bookmark.getNote(), existingBookmark.getCreationDate(), bookmark.getLastUpdatedDate());
    }
    
    /**
     * Going through toString accepts both JSON numbers and numeric strings. For example, 12345 or
     * "12345" give 12345, an absent value gives 0, and "12.5" throws NumberFormatException.
     */
    private static long parseLongOrZero(final Object number) {
        long longVal = 0L;
        if (number != null) {
            longVal = Long.parseLong(number.toString());
        }
        return longVal;
    }
    
    /**
     * The default is used only when the value is absent. A present but malformed value throws
     * ParseException.
     */
    private static Date parseDateOrDefault(final Object dateString, final Date defaultDate) throws ParseException {
        Date date = defaultDate;
        if (dateString != null) {
            date = parseDate(dateString.toString());
        }
        return date;
    }
    
    private static Date parseDate(final String dateString) throws ParseException {
        // Each call builds its own formatter, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared between threads.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        sdf.setTimeZone(AudibleSidecarParser.UTC_TIMEZONE);
        final Date date = sdf.parse(dateString);
        return date;
    }
    
    static {
        UTC_TIMEZONE = TimeZone.getTimeZone("UTC");
    }
    
    /**
     * The holder class is initialized on the first getInstance call, and JVM class initialization
     * creates the instance exactly once, even across threads.
     */
    private static final class SingletonHolder
    {
        private static AudibleSidecarParser INSTANCE;
        static {
            SingletonHolder.INSTANCE = new AudibleSidecarParser();
        }
    }
}
