package com.amazon.audible.sdk.hushpuppy.parser.cm.impl;

import com.amazon.audible.sdk.hushpuppy.domain.CompanionMappingCallType;
import com.amazon.audible.sdk.hushpuppy.domain.relationship.IRelationship;
import com.amazon.audible.sdk.hushpuppy.parser.cm.ICompanionMappingParser;

import java.util.EventObject;

/**
 * Event passed to
 * {@link com.amazon.audible.sdk.hushpuppy.parser.cm.ICMParserListener#onParseEvent(CompanionMappingParseEvent)}.
 * Create instance of this class and notify listeners of that class
 */
public final class CompanionMappingParseEvent extends EventObject {
    private final CompanionMappingCallType callType;
    /**
     * The content handler sets only ADD or DELETE, from the enclosing add or delete section.
     */
    private final ICompanionMappingParser.EbookOwnershipType ebookOwnershipType;

    /**
     *  {@link IRelationship}.
     */
    private final IRelationship relationship;

    /**
     *  {@link CompanionMappingParseEvent}.
     * @param source : event source
     * @param callType : {@link CompanionMappingCallType}
     * @param ebookOwnershipType : {@link ICompanionMappingParser.EbookOwnershipType}
     * @param relationship : {@link IRelationship}
     * @throws IllegalArgumentException null source||companionMappingCallType||ebookOwnershipType||
     * relationship
     */
    public CompanionMappingParseEvent(final Object source,
                                      final CompanionMappingCallType callType,
                                      final ICompanionMappingParser.EbookOwnershipType
                                              ebookOwnershipType,
                                      final IRelationship relationship)
                                              throws IllegalArgumentException {
        // EventObject rejects a null source itself before the check below runs, so that case fails
        // with EventObject's own message.
        super(source);

        // Every field is final and checked here, so the getters never return null.
        if (source == null || callType == null || ebookOwnershipType == null
                || relationship == null) {
            throw new IllegalArgumentException("null companionMappingCallType||ebookOwnershipType"
                + "||relationship");
        }
        this.callType = callType;
        this.ebookOwnershipType =  ebookOwnershipType;
        this.relationship = relationship;

    }

    /**
     * Get companion mapping call type.
     * @return companion mapping call type {@link CompanionMappingCallType}
     */
    public CompanionMappingCallType getCallType() {
        return callType;
    }

    /**
     * Get ebook ownership type.
     * @return ebookOwnershipType {@link ICompanionMappingParser.EbookOwnershipType}
     */
    public ICompanionMappingParser.EbookOwnershipType getEbookOwnershipType() {
        return ebookOwnershipType;
    }

    /**
     * Get the parsed relationship.
     * @return IRelationship {@link IRelationship}
     */
    public IRelationship getRelationship() {
        return relationship;
    }
}
