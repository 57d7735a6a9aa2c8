package com.amazon.audible.krx;

import com.amazon.audible.sdk.hushpuppy.repository.HushpuppyRepoException;
import com.amazon.audible.sdk.hushpuppy.repository.impl.HushpuppyRepository;
import com.amazon.audible.sdk.hushpuppy.syncfile.SyncFileState;
import com.amazon.audible.sdk.hushpuppy.syncfile.impl.SyncFileController;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.util.log.Log;
import com.amazon.kindle.reader.commons.content.ContentDependencyUpdateStatusProvider;
import com.amazon.kindle.reader.commons.content.ContentUpdateAttributes;
import com.amazon.kindle.reader.commons.content.UpdateState;

import java.util.List;

/**
 * Content dependency status provider that decides whether a YJ content update may proceed.
 * The update is rejected while a sync file is downloaded or being fetched/downloaded for the content,
 * or when a sync relationship exists for it.
 */
public class AudibleContentDependencyStatusProvider implements ContentDependencyUpdateStatusProvider {

    private static final Log LOG = Log.getLogger(AudibleContentDependencyStatusProvider.class.getName());

    private final SyncFileController syncFileController;

    private final HushpuppyRepository hushpuppyRepository;

    private final MetricsUtils metricsUtils;

    /**
     * Uses the shared singletons; the package-private constructor below lets the collaborators be
     * supplied directly.
     */
    public AudibleContentDependencyStatusProvider() {
        this(SyncFileController.getInstance(),
             HushpuppyRepository.getInstance(),
             MetricsUtils.getInstance());
    }

    AudibleContentDependencyStatusProvider(final SyncFileController syncFileController,
                                           final HushpuppyRepository hushpuppyRepository,
                                           final MetricsUtils metricsUtils) {
        this.syncFileController = syncFileController;
        this.hushpuppyRepository = hushpuppyRepository;
        this.metricsUtils = metricsUtils;
    }

    /**
     * Returns READY only if no sync file is downloaded or in progress and no sync relationship
     * is stored for the content; otherwise the update is rejected.
     */
    @Override
    public UpdateState getUpdateState(final ContentUpdateAttributes updateAttributes) {
        // A null state matches none of the three checks below, so it falls through to the
        // relationship lookup. toString is only reached for a non-null state.
        final SyncFileState state = syncFileController.getSyncFileState(updateAttributes.getCdeKey());
        if (state == SyncFileState.DOWNLOADED ||
            state == SyncFileState.DOWNLOADING_SYNC_FILE ||
            state == SyncFileState.FETCHING_SYNC_ACR) {
            /*
             * If sync file status is in downloading state, or downloaded, then rejecting it.
             */
            AudibleSdkUtil.logDebug(LOG, "Current sync file state: " + state.toString() +
                                     ", returning REJECTED for YJ Update");
            return UpdateState.FAILED_PLUGIN_AUDIBLE_REJECTED;
        }

        try {
            // The update is allowed only when the lookup returns null or an empty list. Any entry
            // at all leads to rejection at the end.
            final List<?> relationship = hushpuppyRepository.findSyncRelationships(updateAttributes.getCdeKey(),
                                                                                  null);
            if (relationship == null || relationship.isEmpty()) {
                AudibleSdkUtil.logDebug(LOG, "Did not find SyncRelationship entry, returning READY for YJ Update");
                return UpdateState.READY;
            }
        } catch (HushpuppyRepoException e) {
            // A failed lookup rejects the update rather than allowing it, and is counted in
            // metrics before it is logged.
            metricsUtils.logEvent("WhisperSyncForVoice",
                                    "ContentReadyForUpdateCheckFailed");
            LOG.error("Exception trying to read sync relationships for content update.", e);
            return UpdateState.FAILED_PLUGIN_AUDIBLE_REJECTED;
        }
        // Reached only with a non-empty relationship list.
        AudibleSdkUtil.logDebug(LOG, "Found SyncRelationship in the table, returning REJECTED for YJ Update");
        return UpdateState.FAILED_PLUGIN_AUDIBLE_REJECTED;
    }
}
