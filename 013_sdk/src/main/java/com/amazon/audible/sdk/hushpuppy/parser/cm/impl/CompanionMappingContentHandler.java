/*
 * Consumes json-simple streaming callbacks for a companion-mapping response and turns each
 * relationship object into a domain relationship, which goes to the listener as soon as it closes.
 * Two stacks drive the walk. stateStack records which structural key (add, delete,
 * matchedRelationships, partialMatchedContent, eBook, audioBook) or relationship object is open.
 * keyStack records the plain key whose primitive value should be appended to a field buffer.
 * Companion buffers become an ebook or audiobook companion when that object closes, and
 * relationship buffers plus both companions become a relationship when the enclosing object
 * closes. startJSON must run before any object callback, and endJSON reports overall success or
 * failure along with the serverTime read from the JSON.
 */
package com.amazon.audible.sdk.hushpuppy.parser.cm.impl;

import com.amazon.audible.sdk.hushpuppy.domain.CompanionMappingCallType;
import com.amazon.audible.sdk.hushpuppy.domain.relationship.ICompanion;
import com.amazon.audible.sdk.hushpuppy.domain.relationship.IRelationship;
import com.amazon.audible.sdk.hushpuppy.metrics.HushpuppyMetrics;
import com.amazon.audible.sdk.hushpuppy.parser.cm.ICMParserListener;
import com.amazon.audible.sdk.hushpuppy.parser.cm.ICompanionMappingParser;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.util.log.Log;

import java.io.IOException;
import java.util.LinkedList;

import org.json.simple.parser.ContentHandler;
import org.json.simple.parser.ParseException;

/**
 * Streaming JSON content handler for the Companion Mapping response.
 * Converts the parsed Json objects to Domain Objects.
 */

public class CompanionMappingContentHandler implements ContentHandler {

    /**
     * Log Function.
     */
    private static final Log LOG = Log.getLogger(CompanionMappingContentHandler.class.getName());

    /**
     * Inner class containing all the json keys needed to parse CM JSON Response.
     */
    private static final class CompanionMappingKeys {
        /**
         * Keys that shape the structure (add, delete, matchedRelationships, partialMatchedContent,
         * audioBook, eBook) push a ParseState in startObjectEntry. Every other key goes onto
         * keyStack, and only the keys listed here have their primitive values captured.
         */
        static final String ADD_KEY = "add";
        static final String DELETE_KEY = "delete";
        static final String MATCHED_RELATIONSHIPS_KEY = "matchedRelationships";
        static final String PARTIAL_MATCHED_CONTENT_KEY = "partialMatchedContent";
        /**
         * Matching uses String.equals, so case must match exactly; for example "ebook" would be
         * treated as a plain key and its contents would not form a companion.
         */
        static final String AUDIOBOOK_KEY = "audioBook";
        static final String EBOOK_KEY = "eBook";
        static final String ACR_KEY = "acr";
        static final String ASIN = "asin";
        static final String ASSET_TYPE_KEY = "assetType";
        static final String FORMAT_KEY = "format";
        static final String SKU_KEY = "sku";
        static final String VERSION = "version";
        static final String AUDIOBOOK_AMAZON_ASIN_KEY = "audiobookAmazonAsin";
        static final String RELATIONSHIP_ID_KEY = "relationshipId";
        static final String SYNC_FILE_KEY = "syncFile";
        static final String TYPE_KEY = "type";
        static final String SERVER_TIME_KEY = "serverTime";

    };

    /**
     * Inner ENUM which decides states for the stack used in parsing.
     */
    private enum ParseState {
        /**
         * JSON_START stays at the bottom of stateStack for the whole parse. The top-level object
         * pushes nothing of its own, so its endObject pops JSON_START, and endJSON then expects an
         * empty stack.
         */
        JSON_START,
        ADD_RELATIONSHIP,
        DELETE_RELATIONSHIP,
        MATCHED_RELATIONSHIP,
        PARTIAL_MATCHED_CONTENT,
        AUDIOBOOK,
        EBOOK,
        /**
         * Pushed for each object element of a matchedRelationships or partialMatchedContent array;
         * popping it builds one relationship.
         */
        RELATIONSHIP_INSTANCE,
        SERVER_TIME,
        /**
         * Marks a nested object that belongs to an unhandled plain key, so its endObject has a
         * state to pop without building anything.
         */
        NONE,
    };

    /**
     * StringBuilder used for storing companion's asin while parsing the Json.
     */
    private final StringBuilder asinBuffer = new StringBuilder();

    /**
     * StringBuilder used for storing companion's acr while parsing the Json.
     */
    private final StringBuilder acrBuffer = new StringBuilder();

    /**
     * StringBuilder used for storing relationship's audiobookAmazonAsin
     * while parsing the Json.
     */
    private final StringBuilder audiobookAsinBuffer = new StringBuilder();

    /**
     * StringBuilder used for storing relationship's syncFile while parsing the Json.
     */
    private final StringBuilder syncFileBuffer = new StringBuilder();

    /**
     * StringBuilder used for storing relationship's relationshipId
     * while parsing the Json.
     */
    private final StringBuilder relationshipIdBuffer = new StringBuilder();

    /**
     * StringBuilder used for storing relationship's type
     * while parsing the Json.
     */
    private final StringBuilder typeBuffer = new StringBuilder();


    /**
     * StringBuilder used for storing companions's format
     * while parsing the Json.
     */
    private final StringBuilder formatBuffer = new StringBuilder();


    /**
     * StringBuilder used for storing the sku
     * while parsing the Json.
     */
    private final StringBuilder skuBuffer = new StringBuilder();

    /**
     * StringBuilder used for storing the version
     * while parsing the Json.
     */
    private final StringBuilder versionBuffer = new StringBuilder();

    /**
     * StringBuilder used for storing the assetType
     * while parsing the Json.
     */
    private final StringBuilder assetTypeBuffer = new StringBuilder();


    /**
     * ICMParserListener Object.
     */
    private final ICMParserListener listener;

    /**
     * CallType of the parsed Json String.
     */
    private final CompanionMappingCallType callType;
    /**
     * Receives logEvent calls under the WhisperSyncForVoice namespace for a missing serverTime, an
     * unexpected end of JSON and a dropped relationship.
     */
    private final MetricsUtils metricsUtils;

    /**
     * An instance of Relationship.
     */
    private IRelationship relationship;

    /**
     * An Instance of Ebook companion.
     */
    private ICompanion ebookCompanion;

    /**
     * An Instance of Audiobook companion.
     */
    private ICompanion audiobookCompanion;

    /**
     * An instance to denote whether the ebook is/has to be added or deleted.
     */
    private ICompanionMappingParser.EbookOwnershipType ebookOwnershipType;

    /**
     * An instance to denote Audiobook Ownership.
     */
    private ICompanionMappingParser.AudiobookOwnershipType audiobookOwnershipType
        = ICompanionMappingParser.AudiobookOwnershipType.NONE;

    /**
     * A unique call Id provided for each call.
     */
    private final long callId;

    /**
     * serverTime value read from the json.
     */
    private long serverTime;

    /**
     * Number of Relationships processed in the current array.
     */
    private int relationshipCount = 0;

    /**
     * Total number of Add Full Owned Relationship.
     */
    private int addFullOwnedCount = 0;

    /**
     * Total number of Add Sample Owned Relationship.
     */
    private int addSampleCount = 0;

    /**
     * Total number of Delete Full Owned Relationship.
     */
    private int deleteFullOwnedCount = 0;

    /**
     * Total number of Delete Sample Owned Relationship.
     */
    private int deleteSampleCount = 0;

    /**
     * Linked list storing the json keys for parsing.
     */
    private LinkedList<String> keyStack = new LinkedList<String>();

    /**
     * Linked list storing the ParseState. Used to make designated objects while
     * walking the CM Json.
     */
    private final LinkedList<ParseState> stateStack = new LinkedList<CompanionMappingContentHandler
        .ParseState>();

    /**
     * This is the constructor with three parameters.
     * @param callType : CompanionMappingCallType .
     * @param callId : unique for each call.
     * @param listener : ICMParserListener
     * @throws IllegalArgumentException for null listener, null callType passed
     */
    public CompanionMappingContentHandler(final CompanionMappingCallType callType,
                                          final long callId, final ICMParserListener listener)
    throws IllegalArgumentException {
        // Delegates with the shared MetricsUtils instance; the four-argument form lets a different
        // MetricsUtils be supplied.
        this(callType, callId, listener, MetricsUtils.getInstance());
    }

    /**
     * This is the constructor with four parameters.
     * @param callType : CompanionMappingCallType .
     * @param callId : unique for each call.
     * @param listener : ICMParserListener
     * @param metricsUtils : utils for logging metrics
     * @throws IllegalArgumentException for null listener, null callType passed
     */
    public CompanionMappingContentHandler(final CompanionMappingCallType callType,
                                          final long callId, final ICMParserListener listener,
                                          final MetricsUtils metricsUtils)
            throws IllegalArgumentException {
        // Only callType and listener are validated. callId may be any value and is passed
        // unchanged into every relationship and into onParseComplete.
        if (callType == null || listener == null) {
            throw new IllegalArgumentException("Null CompanionMappingCallType or Null " +
                "ICMParserListener passed to ContentHandler");
        }

        this.listener = listener;
        this.callType = callType;
        this.callId = callId;
        this.metricsUtils = metricsUtils;
        // resetState does not touch stateStack or the relationship counters, which start from
        // their field initialisers.
        resetState();
    }

    /**
     * Clears only the relationship-level buffers; setLength(0) keeps each builder's capacity for
     * reuse across relationships.
     */
    private void clearRelationshipBuffers() {
        audiobookAsinBuffer.setLength(0);
        syncFileBuffer.setLength(0);
        relationshipIdBuffer.setLength(0);
        typeBuffer.setLength(0);
    }

    /**
     * Called after each companion is built so the next eBook or audioBook object starts from empty
     * buffers, since primitive appends rather than replaces.
     */
    private void clearCompanionBuffers() {
        asinBuffer.setLength(0);
        acrBuffer.setLength(0);
        formatBuffer.setLength(0);
        skuBuffer.setLength(0);
        versionBuffer.setLength(0);
        assetTypeBuffer.setLength(0);
    }

    private void clearCompanions() {
        ebookCompanion = null;
        audiobookCompanion = null;
    }

    /**
     * Used when a relationship array begins and after each relationship object closes, so fields
     * from one relationship cannot leak into the next; ownership types are left unchanged.
     */
    private void resetRelationship() {
        relationship = null;
        clearCompanions();
        clearCompanionBuffers();
        clearRelationshipBuffers();
    }


    /**
     * NONE holds until a matchedRelationships or partialMatchedContent key sets OWNED or SAMPLE
     * again.
     */
    private void resetAudiobookOwnership() {
        audiobookOwnershipType = ICompanionMappingParser.AudiobookOwnershipType.NONE;
    }

    /**
     * Runs once from the constructor. keyStack is replaced rather than cleared, which is why that
     * field is not final.
     */
    private void resetState() {
        clearCompanionBuffers();
        clearCompanions();
        resetAudiobookOwnership();
        keyStack = new LinkedList<String>();
        serverTime = 0;
    }

    /**
     * Arrays push no state of their own. The structural key that owns a relationship array has
     * already pushed MATCHED_RELATIONSHIP or PARTIAL_MATCHED_CONTENT, and arrays under other keys
     * are tracked only through keyStack.
     */
    @Override
    public boolean startArray() throws ParseException, IOException {
        AudibleSdkUtil.logDebug(LOG, "startArray");
        // Nothing to do at the start of an array
        return true;
    }

    @Override
    public boolean endArray() throws ParseException, IOException {
        AudibleSdkUtil.logDebug(LOG, "endArray");

        // Guards the getFirst calls below against an empty stack.
        if (stateStack.isEmpty()) {
            LOG.warning("End Array but CurrentStateStack is found to be empty");
            return true;
        }

        final ParseState previousState;
        // Only the two relationship arrays are popped here. Any other array leaves the stack
        // untouched, because its owning key was never pushed as a state.
        if (stateStack.getFirst() == ParseState.MATCHED_RELATIONSHIP
                || stateStack.getFirst() == ParseState.PARTIAL_MATCHED_CONTENT) {
            AudibleSdkUtil.logDebug(LOG, "Removed First in endArray");
            previousState = stateStack.removeFirst();
        } else {
            AudibleSdkUtil.logDebug(LOG, "Not matching MATCHED or PARTIAL. Exiting endArray");
            return true;
        }

        // This is the state below the array, normally ADD_RELATIONSHIP or DELETE_RELATIONSHIP; it
        // is only logged.
        ParseState currentState = stateStack.getFirst();
        AudibleSdkUtil.logDebug(LOG, "End Array. PreviousState: "
            + previousState + ", currentState: " + currentState);

        // Counts are assigned, not added. For example, a matchedRelationships array under add that
        // yields 3 valid relationships and 1 invalid one sets addFullOwnedCount to 3, and a second
        // such array would overwrite it.
        switch (previousState) {
            case MATCHED_RELATIONSHIP:
                LOG.info("Finished Matching Relationships");
                switch (ebookOwnershipType) {
                    case ADD:
                        addFullOwnedCount = relationshipCount;
                        break;
                    case DELETE:
                        deleteFullOwnedCount = relationshipCount;
                        break;
                    default:
                        break;
                }
                break;
            case PARTIAL_MATCHED_CONTENT:
                LOG.info("Finished PARTIAL Relationships)");
                switch (ebookOwnershipType) {
                    case ADD:
                        addSampleCount = relationshipCount;
                        break;
                    case DELETE:
                        deleteSampleCount = relationshipCount;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // Reset the count for the next relationship array.
        relationshipCount = 0;

        // Reset so that a later key outside a relationship array does not inherit OWNED or SAMPLE.
        resetAudiobookOwnership();

        return true;
    }

    @Override
    public void startJSON() throws ParseException, IOException {
        LOG.info("Beginning of CompanionMapping startJSON");
        // Bottom-of-stack marker; endJSON treats any state still present as a failure.
        stateStack.addFirst(ParseState.JSON_START);
    }

    @Override
    public void endJSON() throws ParseException, IOException {
        AudibleSdkUtil.logDebug(LOG, "Finished parsing endJSON");

        AudibleSdkUtil.logDebug(LOG, "Expected Empty Stack. Actual Size of Stack: "
            + stateStack.size());

        // Any state left here means some structural object or array never closed. Error code 2
        // goes to the listener together with whatever serverTime was read so far, or 0 if none
        // was.
        if (!stateStack.isEmpty()) {
            LOG.error("Expected end of JSON, found something else: " + stateStack.getFirst());
            listener.onParseComplete(false, callType, callId, serverTime,
                2, "Unexpected End of of JSON");
            metricsUtils.logEvent(HushpuppyMetrics.WHISPER_SYNC_FOR_VOICE,
                HushpuppyMetrics.COMPANION_MAPPING_PARSING_UNEXPECTED_END_OF_JSON);
            return;
        }

        LOG.info("Successfully finished parsing");
        // Success reports error code 0 and an empty message, as the listener contract describes.
        listener.onParseComplete(true, callType, callId, serverTime, 0,
                "");
    }

    @Override
    public boolean startObject() throws ParseException, IOException {
        // getFirst relies on startJSON having pushed JSON_START before the first object.
        ParseState currentState = stateStack.getFirst();

        AudibleSdkUtil.logDebug(LOG, "startObject. CurrentParsing State: " + currentState);
        switch (currentState) {
            // Each object element inside a relationship array becomes a relationship instance;
            // primitive elements in such an array push nothing.
            case MATCHED_RELATIONSHIP:
                stateStack.addFirst(ParseState.RELATIONSHIP_INSTANCE);
                AudibleSdkUtil.logDebug(LOG, "startObject. Relationships are starting."
                    + " State now: " + stateStack.getFirst());
                break;

            case PARTIAL_MATCHED_CONTENT:
                stateStack.addFirst(ParseState.RELATIONSHIP_INSTANCE);
                AudibleSdkUtil.logDebug(LOG, "startObject. Relationships are starting."
                    + " State now: " + stateStack.getFirst());
                break;

            // Objects under structural keys such as add or eBook, and the top-level object, push
            // nothing because their key already pushed their state. Objects under an open plain
            // key push NONE so that endObject pops a matching entry.
            default:
                if (!keyStack.isEmpty()) {
                    // Nested object value of an unhandled key
                    stateStack.addFirst(ParseState.NONE);
                }
                break;
        }

        return true;
    }

    @Override
    public boolean endObject() throws ParseException, IOException {

        AudibleSdkUtil.logDebug(LOG, "endObject");

        // Pops the state this object stands for: its own RELATIONSHIP_INSTANCE or NONE, or the
        // state pushed by the structural key whose value it is. For example, EBOOK for an eBook
        // object, which then triggers companion creation.
        ParseState previousState = stateStack.removeFirst();

        if (stateStack.size() > 0) {
            /**
             * TO handle Array of Relationships ie: Multiple Relationships
             */
            createObjectsOnStateTransition(previousState, stateStack.getFirst());

        } else {
            // Only the top-level object reaches here, with JSON_START as previousState.
            createObjectsOnStateTransition(previousState, null);
        }

        return true;
    }

    @Override
    public boolean startObjectEntry(final String key) throws ParseException, IOException {
        AudibleSdkUtil.logDebug(LOG, "StartObjectEntry: " + key);

        // add and delete set ebookOwnershipType for every relationship below them; nothing else
        // changes that field.
        if (key.equals(CompanionMappingKeys.ADD_KEY)) {
            stateStack.addFirst(ParseState.ADD_RELATIONSHIP);
            ebookOwnershipType = ICompanionMappingParser.EbookOwnershipType.ADD;
            resetAudiobookOwnership();
        } else if (key.equals(CompanionMappingKeys.DELETE_KEY)) {
            stateStack.addFirst(ParseState.DELETE_RELATIONSHIP);
            ebookOwnershipType = ICompanionMappingParser.EbookOwnershipType.DELETE;
            resetAudiobookOwnership();
        } else if (key.equals(CompanionMappingKeys.MATCHED_RELATIONSHIPS_KEY)) {
            // Audiobook ownership follows the array name: matchedRelationships yields OWNED and
            // partialMatchedContent yields SAMPLE. This becomes the owned flag passed to
            // createRelationship.
            audiobookOwnershipType = ICompanionMappingParser.AudiobookOwnershipType.OWNED;
            stateStack.addFirst(ParseState.MATCHED_RELATIONSHIP);
            resetRelationship();
        } else if (key.equals(CompanionMappingKeys.PARTIAL_MATCHED_CONTENT_KEY)) {
            audiobookOwnershipType = ICompanionMappingParser.AudiobookOwnershipType.SAMPLE;
            stateStack.addFirst(ParseState.PARTIAL_MATCHED_CONTENT);
            resetRelationship();
        } else if (key.equals(CompanionMappingKeys.AUDIOBOOK_KEY)) {
            stateStack.addFirst(ParseState.AUDIOBOOK);
        } else if (key.equals(CompanionMappingKeys.EBOOK_KEY)) {
            stateStack.addFirst(ParseState.EBOOK);
        } else {
            //Add normal key for parsing
            keyStack.addFirst(key);
        }

        if (!stateStack.isEmpty()) {
            AudibleSdkUtil.logDebug(LOG, "StartObjectEntry: Current State set: "
                + stateStack.get(0));
        } else {
            AudibleSdkUtil.logDebug(LOG, "Inside StartObjectEntry, CurrentParsingStateStack is "
                + "empty");
        }

        return true;
    }

    /**
     * The value is appended to the buffer named by the innermost open plain key. With an empty
     * keyStack it has no destination and is dropped, as happens for a null eBook value.
     */
    @Override
    public boolean primitive(final Object key) throws ParseException, IOException {
        AudibleSdkUtil.logDebug(LOG, "primitive: " + key);

        // No key to assign this value to
        if (keyStack.size() == 0) {
            return true;
        }

        String currentKey = keyStack.getFirst();

        // The companion buffers are shared by both companions and cleared after each is built, so
        // the same asin key fills whichever companion is open. Values go through
        // StringBuilder.append(Object), so an array such as "asin": ["A","B"] yields "AB", and
        // null appends the text "null".
        if (currentKey.equals(CompanionMappingKeys.ASIN)) {
            asinBuffer.append(key);
        } else if (currentKey.equals(CompanionMappingKeys.ACR_KEY)) {
            acrBuffer.append(key);
        } else if (currentKey.equals(CompanionMappingKeys.ASSET_TYPE_KEY)) {
            assetTypeBuffer.append(key);
        } else if (currentKey.equals(CompanionMappingKeys.FORMAT_KEY)) {
            formatBuffer.append(key);
        } else if (currentKey.equals(CompanionMappingKeys.SKU_KEY)) {
            skuBuffer.append(key);
        } else if (currentKey.equals(CompanionMappingKeys.VERSION)) {
            versionBuffer.append(key);
        } else if (currentKey.equals(CompanionMappingKeys.AUDIOBOOK_AMAZON_ASIN_KEY)) {
            audiobookAsinBuffer.append(key);
        } else if (currentKey.equals(CompanionMappingKeys.RELATIONSHIP_ID_KEY)) {
            relationshipIdBuffer.append(key);
        } else if (currentKey.equals(CompanionMappingKeys.SYNC_FILE_KEY)) {
            syncFileBuffer.append(key);
        } else if (currentKey.equals(CompanionMappingKeys.TYPE_KEY)) {
            typeBuffer.append(key);
        } else if (currentKey.equals(CompanionMappingKeys.SERVER_TIME_KEY)) {
            if (key != null) {
                // json-simple delivers integral numbers as Long, which this cast relies on; if
                // serverTime appears more than once, the last value wins.
                serverTime = (Long) key;
            } else {
                LOG.warning("Missing expected value for json element "
                        + "serverTime");
                metricsUtils.logEvent(HushpuppyMetrics.WHISPER_SYNC_FOR_VOICE,
                        HushpuppyMetrics.COMPANION_MAPPING_PARSING_SERVER_TIME_MISSING);
            }
        }
        return true;
    }

    /**
     * Pairs with startObjectEntry: a plain key pushed onto keyStack is popped here once its value
     * has been handled.
     */
    @Override
    public boolean endObjectEntry() throws ParseException, IOException {
        AudibleSdkUtil.logDebug(LOG, "endObjectEntry. Number of keyvalue stack keys before: "
            + keyStack.size());

        if (!keyStack.isEmpty()) {
            // Value of this key was already handled in primitive
            keyStack.removeFirst();
        } else {
            // A structural eBook or audioBook key whose value was not an object, e.g. null, never
            // gets an endObject. Its state is popped here instead, and a companion is attempted
            // from the buffers as they stand.
            if (stateStack.getFirst() == ParseState.EBOOK
                    || stateStack.getFirst() == ParseState.AUDIOBOOK) {
                AudibleSdkUtil.logDebug(LOG, "Encountered Empty Ebook or Audiobook Companion.");
                createObjectsOnStateTransition(stateStack.removeFirst(), stateStack.getFirst());
            }
        }

        AudibleSdkUtil.logDebug(LOG, "Number of keyvalue stack keys after: " + keyStack.size());

        return true;
    }

    /**
     * Called whenever a state is popped; previousState decides what to build, and newState is used
     * only for logging.
     */
    private void createObjectsOnStateTransition(final ParseState previousState,
                                                final ParseState newState) {
        AudibleSdkUtil.logDebug(LOG, "createObjectsBasedOnStateTransition. PreviousState: "
            + previousState + ", newState: " + newState);

        switch (previousState) {
            case EBOOK:
                // JsonHelper decides validity. A null result leaves the companion unset, and the
                // relationship is later built with whatever companions exist. sku and assetType
                // are captured but not passed here.
                ebookCompanion = JsonHelper.createCompanion(asinBuffer, acrBuffer,
                    versionBuffer, formatBuffer);

                if (ebookCompanion != null) {
                    AudibleSdkUtil.logDebug(LOG, "Successfully made Ebook ICompanion");
                } else if (ebookCompanion == null) {
                    AudibleSdkUtil.logDebug(LOG, "Invalid Ebook Companion data, dropped.");
                }

                clearCompanionBuffers();
                break;

            case AUDIOBOOK:
                audiobookCompanion = JsonHelper.createCompanion(asinBuffer, acrBuffer,
                    versionBuffer, formatBuffer);

                if (audiobookCompanion != null) {
                    AudibleSdkUtil.logDebug(LOG, "Successfully made Audio ICompanion");
                } else if (audiobookCompanion == null) {
                    AudibleSdkUtil.logDebug(LOG, "Invalid Audio Companion data, dropped.");
                }

                clearCompanionBuffers();
                break;

            case RELATIONSHIP_INSTANCE:
                // Combines both companions, the audiobook asin and syncFile buffers, the owned
                // flag and the current add/delete type. relationshipId and type are buffered but
                // not used here.
                relationship = JsonHelper.createRelationship(ebookCompanion, audiobookCompanion,
                    audiobookAsinBuffer, syncFileBuffer,
                    audiobookOwnershipType == ICompanionMappingParser.AudiobookOwnershipType.OWNED,
                    callId, ebookOwnershipType);

                // Only valid relationships increment relationshipCount, which endArray copies into
                // the per-array totals.
                if (relationship != null) {
                    relationshipCount++;
                    AudibleSdkUtil.logDebug(LOG, "Successfully made Relationship");
                    AudibleSdkUtil.logDebug(LOG, "Relationship Details: "
                        + relationship.toString());

                    // The listener receives each relationship as soon as its object closes, before
                    // the rest of the file is parsed.
                    listener.onParseEvent(new CompanionMappingParseEvent("CMParseEvent",
                            callType, ebookOwnershipType, relationship));
                } else {
                    metricsUtils.logEvent(HushpuppyMetrics.WHISPER_SYNC_FOR_VOICE,
                            HushpuppyMetrics.COMPANION_MAPPING_PARSING_INVALID_RELATIONSHIP);
                    AudibleSdkUtil.logDebug(LOG, "Invalid Relationship data, dropped.");
                }
                // Runs whether or not the relationship was valid, so the next array element starts
                // clean.
                resetRelationship();
                break;

            // The totals cover only arrays already closed inside this add object, because endArray
            // records them before the enclosing object ends.
            case ADD_RELATIONSHIP:
                LOG.info("Total Add Fully Owned Relationship: ****" + addFullOwnedCount);
                LOG.info("Total Add Sample Relationship: ****" + addSampleCount);
                break;

            case DELETE_RELATIONSHIP:
                LOG.info("Total to be deleted Full owned Relationships: ****"
                    + deleteFullOwnedCount);
                LOG.info("Total to be deleted Sample Relationships: ****" + deleteSampleCount);
                break;

            case JSON_START:
                LOG.info("Finished parsing JSON.");
                break;

            default:
                AudibleSdkUtil.logDebug(LOG, "Default case, do nothing");
                break;
        }
    }

}
