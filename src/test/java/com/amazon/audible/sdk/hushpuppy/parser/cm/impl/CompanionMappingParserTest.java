/*
 * Parses companion mapping JSON through CompanionMappingParser and records, in order, each
 * relationship event and the completion callback as a short string. The parsing result reaches the
 * listener through the shared ThreadPool, so parse waits for the pool to go idle before returning
 * the list. JUnit creates a new instance for each test method, so each test starts with an empty
 * heard list.
 */
package com.amazon.audible.sdk.hushpuppy.parser.cm.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.audible.sdk.hushpuppy.domain.CompanionMappingCallType;
import com.amazon.audible.sdk.hushpuppy.parser.cm.ICMParserListener;
import com.amazon.ebook.util.thread.ThreadPool;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.simple.parser.JSONParser;
import org.junit.Test;

public class CompanionMappingParserTest {
    private final List<String> heard = new ArrayList<>();

    private final ICMParserListener listener = new ICMParserListener() {
        @Override
        public void onParseEvent(CompanionMappingParseEvent event) {
            // Each event becomes '<type> <ebook ASIN>-<audiobook ASIN>' followed by owned or
            // sample; the expectations show the type printing as ADD or DELETE.
            heard.add(event.getEbookOwnershipType() + " " + event.getRelationship().getEbookCompanion().getASIN()
                    + "-" + event.getRelationship().getAudioCompanion().getASIN()
                    + (event.getRelationship().isOwnedAudiobook() ? " owned" : " sample"));
        }

        @Override
        public void onParseComplete(boolean success, CompanionMappingCallType callType, long callId, long serverTime,
                                    int errorCode, String errorMessage) {
            // Only success and server time are recorded, so call type, call id and error details
            // do not affect the expectations.
            heard.add("complete " + success + " " + serverTime);
        }
    };

    private List<String> parse(String json) throws Exception {
        // The answer goes into a temp file because the parser reads from a file. The check below
        // expects the file to be gone afterwards, even for malformed input.
        File file = File.createTempFile("mapping", ".json");
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        CompanionMappingParser parser = new CompanionMappingParser(new JSONParser(), new HashSet<>());
        parser.addListener(listener);
        parser.parse(file, CompanionMappingCallType.INCREMENTAL, true);
        // Reads the list only once the pool is idle, waiting at most 5000 ms.
        ThreadPool.getInstance().awaitIdle(5000);
        assertFalse(file.exists());
        return heard;
    }

    @Test
    public void anIncrementalAnswerAddsAndDeletes() throws Exception {
        // Uses the incremental answer from the local web stubs, which adds the 03 pair and deletes
        // the 01 pair.
        String changes = new String(Files.readAllBytes(Paths.get("stubs/web/cm.example.com/1.0/us/changes")),
                StandardCharsets.UTF_8);
        assertEquals("[ADD B00EBOOK03-B00AUDIO03 owned, DELETE B00EBOOK01-B00AUDIO01 owned, complete true 1765000600000]",
                parse(changes).toString());
    }

    @Test
    public void aRelationshipWithoutItsAudiobookIsDroppedUnlessDeleted() throws Exception {
        String ebook = "\"eBook\": {\"asin\": \"B1\", \"acr\": \"CR!1\", \"version\": \"1\", \"format\": \"MOBI8\"}";
        // An added relationship with only an eBook and no audiobook companion yields no event,
        // while completion still reports server time 5.
        List<String> events = parse("{\"add\": {\"matchedRelationships\": [{" + ebook + "}]}, \"serverTime\": 5}");
        assertEquals("[complete true 5]", events.toString());
    }

    @Test
    public void anUnknownObjectInsideACompanionIsSkipped() throws Exception {
        // Inserting an unknown nested series object before the ebook's asin must leave the events
        // the same as for the unaltered answer.
        String changes = new String(Files.readAllBytes(Paths.get("stubs/web/cm.example.com/1.0/us/changes")),
                StandardCharsets.UTF_8).replace("{\"asin\": \"B00EBOOK03\"", "{\"series\": {\"name\": \"x\"}, \"asin\": \"B00EBOOK03\"");
        assertEquals("[ADD B00EBOOK03-B00AUDIO03 owned, DELETE B00EBOOK01-B00AUDIO01 owned, complete true 1765000600000]",
                parse(changes).toString());
    }

    @Test
    public void aMalformedAnswerGivesNoRelationshipAndNoCompletion() throws Exception {
        // Truncated JSON yields nothing at all, not even a failed completion, and parse still
        // expects the temp file to be gone.
        List<String> events = parse("{\"add\": {\"matchedRelationships\": [{\"eBook\": {\"asin\": ");
        assertTrue(events.toString(), events.isEmpty());
    }
}
