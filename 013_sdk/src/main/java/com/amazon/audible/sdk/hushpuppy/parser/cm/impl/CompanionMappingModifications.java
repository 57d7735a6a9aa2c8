package com.amazon.audible.sdk.hushpuppy.parser.cm.impl;

import com.amazon.audible.sdk.hushpuppy.domain.relationship.IRelationship;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stores the List of Relationships to be Added or Deleted after successfully
 * parsing the incoming JSON.
 */
public final class CompanionMappingModifications {

    /**
     * Stores the List of Relationships to be added.
     */
    private final Set<IRelationship> addedRelationships = Collections.synchronizedSet (
            new HashSet<IRelationship>()
    );

    /**
     * Stores the List of Relationships to be deleted.
     */
    private final Set<IRelationship> deletedRelationships = Collections.synchronizedSet(
            new HashSet<IRelationship>()
    );

    /**
     * Empty Constructor.
     */
    public CompanionMappingModifications() {

    }

    /**
     * Getter for addedRelationships.
     * @return addedRelationships
     */
    public Set<IRelationship> getAddedRelationships() {
        // Returns the live synchronized set, not a copy. Callers iterating it must synchronize on
        // the returned set.
        return addedRelationships;
    }

    /**
     * Adder for addedRelationship. Takes care of appending any new
     * relationship that is sent by the parser to this CompanionMappingModifications object
     * @param relationships - set of relationships object
     */
    public void addAddedRelationships(final Set<IRelationship> relationships) {
        // A null set is ignored. Duplicates collapse by IRelationship equals and hashCode, and
        // addAll runs as one locked call on the synchronized set.
        if (null == relationships) {
            return;
        }
        addedRelationships.addAll(relationships);
    }

    /**
     * Getter for deletedRelationship.
     * @return deletedRelationships
     */
    public Set<IRelationship> getDeletedRelationships() {
        return deletedRelationships;
    }

    /**
     * Adder for deletedRelationship. Takes care of appending any new
     * relationship that is sent by the parser to this CompanionMappingModifications object
     * @param relationships - set of relationships object
     */
    public void addDeletedRelationships(final Set<IRelationship> relationships) {
        // Same rules as addAddedRelationships: null is ignored and duplicates collapse.
        if (null == relationships) {
            return;
        }
        deletedRelationships.addAll(relationships);
    }
}
