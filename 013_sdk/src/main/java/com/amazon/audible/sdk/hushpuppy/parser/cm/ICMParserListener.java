package com.amazon.audible.sdk.hushpuppy.parser.cm;

import com.amazon.audible.sdk.hushpuppy.domain.CompanionMappingCallType;
import com.amazon.audible.sdk.hushpuppy.parser.cm.impl.CompanionMappingParseEvent;

import java.util.EventListener;

/**
 * Interface used to get Companion Mapping call back on events.
 */
public interface ICMParserListener extends EventListener {
    /**
     * This function is called by the streaming parser after parsing a complete relationship.
     * @param event CompanionMappingParseEvent
     */
    void onParseEvent(final CompanionMappingParseEvent event);

    /**
     * This function is called by the streaming parser after completely parsing the json file.
     * @param isCompletedSuccessfully: true if parsing competed successfully, false otherwise.
     * @param callType: CompanionMappingCallType of the request that was processed.
     * @param callId: call id of the request that was processed.
     * @param serverTime: serverTime present in the json that was parsed.
     * @param errorCode: error code of the parse, 0 on success.
     * @param errorMessage: error message of the parse, empty on success.
     */
    void onParseComplete(boolean isCompletedSuccessfully,
                         CompanionMappingCallType callType,
                         long callId,
                         long serverTime,
                         int errorCode,
                         String errorMessage);
}
