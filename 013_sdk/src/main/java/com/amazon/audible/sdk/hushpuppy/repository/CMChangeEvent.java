/*
 * Pairs one relationship with whether it was updated or deleted; the constructor sets both values
 * once and afterwards they are only read.
 */
package com.amazon.audible.sdk.hushpuppy.repository;

import com.amazon.audible.sdk.hushpuppy.domain.relationship.IRelationship;

/**
 * Content of event fired by the Storage Controller 
 */
public class CMChangeEvent {

	public enum ChangeType {
		UPDATE,	DELETE;
    }
	
	private IRelationship relationship;
	private ChangeType changeType;
	
	public CMChangeEvent(IRelationship relationship, ChangeType changeType) {
		this.relationship = relationship;
		this.changeType   = changeType;
	}
	
	public IRelationship getRelationship() {
    	return relationship;
    }

	public ChangeType getChangeType() {
    	return changeType;
    }
}
