package com.amazon.audible.sdk.hushpuppy.repository;

import com.amazon.audible.sdk.hushpuppy.syncfile.ISyncRelationship;

/**
 * Persistent storage interface.
 * <li> Should be implemented by a client component that knows how to persist
 *      data to disk
 * <li> The storage controller should handle adding and removing change listeners
 *      and then notify listeners when underlying data changes
 */
public interface IStorageController {

    /**
     * Register a listener that is notified when persistent storage holding the relationships changes
     */
    void addChangeListener(ICMChangeListener listener);

    /**
     * Removes a listener that is notified when persistent storage holding the companion mappings changes
     */
    void removeChangeListener(ICMChangeListener listener);

    /**
     * Apply sync relationship to persistent storage.
     */
    void applySyncRelationship(ISyncRelationship syncRelationship);

}
