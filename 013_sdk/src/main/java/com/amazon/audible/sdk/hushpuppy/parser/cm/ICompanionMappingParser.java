package com.amazon.audible.sdk.hushpuppy.parser.cm;

import com.amazon.audible.sdk.hushpuppy.domain.CompanionMappingCallType;

import java.io.File;

/**
 * StreamingParser for Companion Mapping.
 */

public interface ICompanionMappingParser {

    /**
     * Parser code 0.
     */
    int PARSE_MODE_0 = 0;

    /**
     * Parser code 1.
     */
    int PARSE_MODE_1 = 1;

    /**
     * Parser code 2.
     */
    int PARSE_MODE_2 = 2;

    /**
     * Ownership type for Ebook.
     */
    enum EbookOwnershipType {
        /**
         * Denotes ebook is now owned.
         */
        ADD,
        /**
         * Denotes ebook has to be deleted.
         */
        DELETE,
        /**
         * Ebook ownership has not parsed.
         */
        NONE
    };

    /**
     * Ownership type for Audiobook.
     */
    enum AudiobookOwnershipType {
        /**
         * Audiobook is fully owned.
         */
        OWNED,
        /**
         * Audiobook is owned, only sample version.
         */
        SAMPLE,
        /**
         * Audiobook ownership has not parsed.
         */
        NONE
    };


    /**
     * Adds a listener that is notified by
     * {@link #parse(java.io.File, CompanionMappingCallType, boolean)}.
     * @param listener - add ICMParserListener
     */
    void addListener(final ICMParserListener listener);

    /**
     * remove listener from list of listener set.
     * @param listener to be removed.
     */
    void removeListener(final ICMParserListener listener);

    /**
     * Parses the given companion mapping json file.
     * @param jsonFile : file to be parsed
     * @param callType : callType
     * @param isDigestFeatureEnabled : is DigestFeatureEnabled
     * @throws IllegalArgumentException on invalid input.
     */
    void parse(File jsonFile, final CompanionMappingCallType callType,
               boolean isDigestFeatureEnabled) throws IllegalArgumentException;
}
