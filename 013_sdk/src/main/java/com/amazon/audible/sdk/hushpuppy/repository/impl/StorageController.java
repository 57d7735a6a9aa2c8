/*
 * Reconciles parsed companion mapping data with the local relationship repository and tells
 * registered change listeners about each change that succeeds. For each parse event, onParseEvent
 * looks up any stored relationship for the parsed ebook companion, then passes ADD events to
 * saveRelationship (insert or update) and DELETE events to deleteRelationship. When parsing
 * finishes, onParseComplete saves the server's last fetch time and, after a FULL call only,
 * deletes the stale relationships the repository returns for the request time before reporting the
 * call type. The listener set is shared between threads and guarded by synchronizing on the set
 * itself. One instance is exposed through a holder class.
 */
package com.amazon.audible.sdk.hushpuppy.repository.impl;

import com.amazon.audible.sdk.hushpuppy.domain.CompanionMappingCallType;
import com.amazon.audible.sdk.hushpuppy.domain.relationship.ICompanion;
import com.amazon.audible.sdk.hushpuppy.domain.relationship.IRelationship;
import com.amazon.audible.sdk.hushpuppy.parser.cm.ICMParserListener;
import com.amazon.audible.sdk.hushpuppy.parser.cm.ICompanionMappingParser;
import com.amazon.audible.sdk.hushpuppy.parser.cm.impl.CompanionMappingParseEvent;
import com.amazon.audible.sdk.hushpuppy.repository.CMChangeEvent;
import com.amazon.audible.sdk.hushpuppy.repository.HushpuppyRepoException;
import com.amazon.audible.sdk.hushpuppy.repository.ICMChangeListener;
import com.amazon.audible.sdk.hushpuppy.repository.IStorageController;
import com.amazon.audible.sdk.hushpuppy.services.cm.impl.CompanionMappingServiceHelper;
import com.amazon.audible.sdk.hushpuppy.syncfile.ISyncRelationship;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.pl.SystemServices;
import com.amazon.ebook.pl.service.DynamicConfigService;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.kindle.restricted.runtime.Framework;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StorageController implements ICMParserListener, IStorageController {
    private static final Log LOG = Log.getLogger(StorageController.class.getName());

    private final HushpuppyRepository repository;
    /**
     * Every read or write of this set happens inside a block synchronized on the set itself; a
     * null set turns all listener methods into no-ops.
     */
    private final Set<ICMChangeListener> listeners;
    private final DynamicConfigService dynamicConfigService;

    private StorageController() {
        this(HushpuppyRepository.getInstance(), new HashSet<ICMChangeListener>(),
                ((SystemServices) Framework.getService(SystemServices.class)).getDynamicConfigService());
    }

    /**
     * Package-private so callers can supply their own repository, listener set and config service
     * instead of the framework-provided ones the private constructor gathers.
     */
    StorageController(HushpuppyRepository hushpuppyRepository, Set<ICMChangeListener> set, DynamicConfigService dynamicConfigService) {
        this.repository = hushpuppyRepository;
        this.listeners = set;
        this.dynamicConfigService = dynamicConfigService;
    }

    /**
     * JVM class initialization builds the instance once, on the first getInstance call, without
     * explicit locking.
     */
    private static final class InstanceHolder {
        private static final StorageController instance = new StorageController();
    }

    public static StorageController getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public void addChangeListener(ICMChangeListener iCMChangeListener) {
        if (this.listeners == null) {
            return;
        }

        // Taking the same lock as the notify loops keeps the set from changing while listeners are
        // being iterated.
        synchronized (this.listeners) {
            if (this.listeners.contains(iCMChangeListener)) {
                return;
            }

            listeners.add(iCMChangeListener);
        }
    }

    @Override
    public void removeChangeListener(ICMChangeListener iCMChangeListener) {
        if (this.listeners == null) {
            return;
        }

        synchronized (this.listeners) {
            // Removing from an empty set would change nothing, so this only returns early.
            if (this.listeners.size() == 0) {
                return;
            }

            listeners.remove(iCMChangeListener);
        }
    }

    private void notifyUpdated(IRelationship iRelationship) {
        if (this.listeners == null) {
            return;
        }

        synchronized (this.listeners) {
            // Listeners run while the set's lock is held, so add or remove calls from other
            // threads wait until every listener has returned.
            for (ICMChangeListener iCMChangeListener : this.listeners) {
                if (iCMChangeListener == null) {
                    continue;
                }
                iCMChangeListener.onChangeEvent(new CMChangeEvent(iRelationship, CMChangeEvent.ChangeType.UPDATE));
            }
        }
    }

    private void notifyDeleted(IRelationship iRelationship) {
        if (this.listeners == null) {
            return;
        }

        synchronized (this.listeners) {
            for (ICMChangeListener iCMChangeListener : this.listeners) {
                if (iCMChangeListener == null) {
                    continue;
                }
                iCMChangeListener.onChangeEvent(new CMChangeEvent(iRelationship, CMChangeEvent.ChangeType.DELETE));
            }
        }
    }

    private void notifyCallType(CompanionMappingCallType companionMappingCallType) {
        if (this.listeners == null) {
            return;
        }

        synchronized (this.listeners) {
            for (ICMChangeListener iCMChangeListener : this.listeners) {
                if (iCMChangeListener == null) {
                    continue;
                }
                iCMChangeListener.onCompanionMappingCallType(companionMappingCallType);
            }
        }
    }

    /**
     * Save/delete or do nothing based on Relationship and sync file ACR.
     */
    @Override
    public void onParseEvent(CompanionMappingParseEvent companionMappingParseEvent) {
        if (companionMappingParseEvent == null) {
            LOG.warning("StorageController received a null parse event...ignoring.");
            return;
        }

        IRelationship iRelationship = companionMappingParseEvent.getRelationship();
        if (iRelationship == null) {
            LOG.warning("Relationship field of the parse event is null...ignoring.");
            return;
        }

        ICompanion iCompanion = iRelationship.getEbookCompanion();
        if (iCompanion == null) {
            LOG.warning("Found null ebook companion in CompanionMappingParseEvent relationship...ignoring.");
            return;
        }

        String syncFileAcr = iRelationship.getSyncFileAcr();
        // A missing ACR is only logged; processing goes on, and the lookup below falls back to the
        // three-key query.
        if (StringUtils.isNullOrEmpty(syncFileAcr)) {
            LOG.warning("Found null sync file ACR.");
        }

        IRelationship iRelationship2 = null;
        try {
            // Only an own-audiobook companion that has an ACR is matched on ASIN, version, format
            // and ACR; every other case matches on ASIN, version and format alone.
            if (iRelationship.isOwnAudiobookCompanion() && !StringUtils.isNullOrEmpty(syncFileAcr)) {
                iRelationship2 = this.repository.findRelationshipByIds(iCompanion.getASIN(), iCompanion.getVersion(), iCompanion.getFormat(), syncFileAcr);
            } else {
                iRelationship2 = this.repository.findRelationship(iCompanion.getASIN(), iCompanion.getVersion(), iCompanion.getFormat());
            }
        } catch (HushpuppyRepoException ex) {
            LOG.error("Failed to query for an existing Ebook relationship.", ex);
        }

        AudibleSdkUtil.logDebug(LOG,"Did find an existing relationship with values("
                + iCompanion.getASIN() + "," + iCompanion.getVersion() + "," + iCompanion.getFormat()
                + ") = " + ((iRelationship2 == null) ? "false" : "true"));

        // Ownership types other than ADD and DELETE fall through with no write and no
        // notification.
        if (companionMappingParseEvent.getEbookOwnershipType() == ICompanionMappingParser.EbookOwnershipType.ADD) {
            AudibleSdkUtil.logDebug(LOG, "Handling new ADD from companion mapping parse event.");
            saveRelationship(iRelationship, iRelationship2);
        }
        else if (companionMappingParseEvent.getEbookOwnershipType() == ICompanionMappingParser.EbookOwnershipType.DELETE) {
            AudibleSdkUtil.logDebug(LOG, "Handling new DELETE from companion mapping parse event.");
            deleteRelationship(iRelationship, iRelationship2);
        }
    }

    private void saveRelationship(IRelationship iRelationship, IRelationship iRelationship2) {
        boolean successfulOperation = false;
        // No stored match means insert; a stored match that differs means update; an equal match
        // means no write. Listeners hear about it only when a write succeeds.
        if (iRelationship2 == null) {
            try {
                repository.saveRelationship(iRelationship);
                successfulOperation = true;
            } catch (HushpuppyRepoException ex) {
                LOG.error("Failed to insert relationship.", ex);
            }
        }
        else {
            // The comparison depends on how the relationship type implements equals, not on
            // reference identity.
            if (!iRelationship.equals(iRelationship2)) {
                try {
                    repository.updateRelationship(iRelationship);
                    successfulOperation = true;
                }
                catch (HushpuppyRepoException ex) {
                    LOG.error("Failed to update an existing relationship.", ex);
                }
            } else {
                AudibleSdkUtil.logDebug(LOG, "Existing relationship is the same as the parsed one, nothing will be updated.");
            }
        }
        if (successfulOperation) {
            notifyUpdated(iRelationship);
        }
    }

    private void deleteRelationship(IRelationship iRelationship, IRelationship iRelationship2) {
        // A DELETE for something never stored locally writes nothing and notifies no one.
        if (iRelationship2 == null) {
            AudibleSdkUtil.logDebug(LOG, "Not deleting relationship as it was not previously stored locally.");
            return;
        }
        try {
            // The parsed relationship, not the stored copy, is passed to the delete. This catch
            // covers both the delete and the listener notification.
            repository.deleteRelationship(iRelationship);
            notifyDeleted(iRelationship);
        } catch(Exception ex) {
            LOG.error("Failed to remove relationship from the DB: " + ex.getMessage());
        }
    }

    /**
     * Stores <code>lastFetchServerTime</code>, purges relationships that don't match
     * <code>requestTime</code> (if full call) and notifies the listeners of the call type.
     */
    @Override
    public void onParseComplete(boolean success, CompanionMappingCallType companionMappingCallType, long requestTime, long lastFetchServerTime, int statusCode, String errorMessage) {

        // Store the new last fetch server time.
        CompanionMappingServiceHelper.setLastResponseTime(this.dynamicConfigService, lastFetchServerTime);

        // Only a FULL call purges; other call types just store the fetch time and report the call
        // type.
        if (companionMappingCallType == CompanionMappingCallType.FULL) {
            // Starting from an empty list means a failed lookup leads to no deletions at all,
            // rather than a null loop.
            List<IRelationship> staleRelationships = Collections.emptyList();

            try {
                staleRelationships = this.repository.findRelationshipsByTimestamp(requestTime);
            }
            catch (HushpuppyRepoException e) {
                LOG.error("Unable to find relationships NOT matching the provided fetch time.", e);
            }

            // Each stale relationship is deleted and announced on its own, so one failed delete
            // does not stop the rest.
            for (IRelationship iRelationship : staleRelationships) {
                if (iRelationship == null) {
                    continue;
                }
                try {
                    repository.deleteRelationship(iRelationship);
                    notifyDeleted(iRelationship);
                } catch(Exception ex) {
                    LOG.error("Failed to remove an old relationship from the DB: " + ex.getMessage());
                }
            }
        }

        // This runs after any purge, so listeners get the DELETE events for stale relationships
        // before the call type, and it runs whatever the success flag or status code.
        notifyCallType(companionMappingCallType);

    }

    @Override
    public void applySyncRelationship(ISyncRelationship iSyncRelationship) {
        try {
            this.repository.saveSyncRelationship(iSyncRelationship);
        } catch (HushpuppyRepoException e) {
            LOG.error("Failed to persist sync relationship");
        }
    }
}
