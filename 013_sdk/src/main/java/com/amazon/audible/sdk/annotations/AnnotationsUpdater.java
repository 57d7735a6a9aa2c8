/*
 * Refreshes the local annotations store for one title from a server-side sidecar file. It
 * downloads the sidecar to a local path, parses it, saves its bookmarks (and, when asked, its
 * last-position data) to the repository, deletes the downloaded file, then broadcasts a
 * bookmarks-updated event. A sidecar missing on the server counts as nothing to sync and returns
 * quietly. Download, parse and save failures are logged, counted in metrics and rethrown as
 * AnnotationsUpdaterException. The event is dispatched only on the success path.
 */
package com.amazon.audible.sdk.annotations;

import com.amazon.audible.sdk.annotations.domain.AudibleSidecarAnnotations;
import com.amazon.audible.sdk.annotations.repository.AnnotationsRepoException;
import com.amazon.audible.sdk.annotations.repository.impl.AudibleAnnotationsRepository;
import com.amazon.audible.sdk.annotations.sidecar.AnnotationsUpdaterException;
import com.amazon.audible.sdk.annotations.sidecar.AudibleSidecarDownloader;
import com.amazon.audible.sdk.annotations.sidecar.AudibleSidecarParser;
import com.amazon.audible.sdk.annotations.sidecar.SidecarDownloadException;
import com.amazon.audible.sdk.annotations.sidecar.SidecarNotFoundException;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.audible.sdk.notification.domain.EventType;
import com.amazon.audible.sdk.notification.domain.NotificationEvent;
import com.amazon.audible.sdk.notification.services.AudibleNotificationService;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.kindle.restricted.runtime.Framework;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * This class updates the local Annotations repo with server copy
 */
public class AnnotationsUpdater
{
    private static final Log LOG = Log.getLogger(AnnotationsUpdater.class.getSimpleName());

    // LOG MESSAGE CONSTANTS
    private static final LogMessage UPDATE_ANNOTATIONS_MSG =
            new LogMessage("UpdateAnnotationsMsg", new String[] { "cdeKey", "cdeType" });
    private static final LogMessage SIDECAR_NOT_FOUND_MSG =
            new LogMessage("SidecarNotFoundOnServer", new String[] { "cdeKey", "cdeType" });
    private static final LogMessage SIDECAR_FILE_DELETE_FAILED_MSG =
            new LogMessage("SidecarFileDeleteFailed", new String[] { "sidecarPath" });
    private static final LogMessage NOTIFICATION_SERVICE_NOT_LOADED_MSG =
            new LogMessage("AudibleNotificationServiceNotLoaded", new String[] { "reason" });

    protected static final int MAX_LENGTH = 1600;

    private final AudibleSidecarDownloader sidecarDownloader;
    private final AudibleSidecarParser sidecarParser;
    private final AudibleAnnotationsRepository annotationsRepository;
    private final AudibleNotificationService notificationService;
    private final MetricsUtils metrics;

    /**
     * Wires the shared singletons and a fresh downloader, and throws a RuntimeException when no
     * notification service is registered, so an instance built here never holds a null
     * notificationService.
     */
    public AnnotationsUpdater()
    {
        metrics = MetricsUtils.getInstance();
        sidecarDownloader = new AudibleSidecarDownloader();
        sidecarParser = AudibleSidecarParser.getInstance();
        annotationsRepository = AudibleAnnotationsRepository.getInstance();

        notificationService = (AudibleNotificationService) Framework.getService(AudibleNotificationService.class);
        if (notificationService == null) {
            LOG.logError(NOTIFICATION_SERVICE_NOT_LOADED_MSG, new String[] { "audibleNotificationServiceNotLoaded" },
                    "Audible Notification Service not loaded");
            throw new RuntimeException("AudibleNotificationService not loaded");
        }
    }

    /**
     * Stores every collaborator as given without null checks, so a null passed here only surfaces
     * when updateAnnotations reaches that dependency.
     */
    public AnnotationsUpdater(AudibleSidecarDownloader sidecarDownloader, AudibleSidecarParser sidecarParser,
            AudibleAnnotationsRepository annotationsRepository, AudibleNotificationService notificationService,
            MetricsUtils metricsUtils)
    {
        this.sidecarDownloader = sidecarDownloader;
        this.sidecarParser = sidecarParser;
        this.annotationsRepository = annotationsRepository;
        this.notificationService = notificationService;
        this.metrics = metricsUtils;
    }

    /**
     * Updates local bookmarks repository with the server bookmarks for the given asin.
     *
     * @throws AnnotationsUpdaterException
     */
    public void updateAnnotations(final String cdeKey, final String cdeType, final String domain, final String shardPrefix,
            final boolean shouldUpdateLphFields) throws AnnotationsUpdaterException
    {
        // Step 1: Get the Sidecar file
        String sidecarPath;
        // sidecarPath is assigned only when download returns; both catch branches leave the
        // method, so the cleanup in the finally block below never runs against an unset path.
        try {
            sidecarPath = sidecarDownloader.download(cdeKey, cdeType, domain, shardPrefix);
        } catch (SidecarNotFoundException notFoundException) {
            // A sidecar absent on the server is treated as nothing to sync: it is logged at info
            // level and the method returns without an exception or a notification event.
            LOG.logInfo(SIDECAR_NOT_FOUND_MSG, new String[] { cdeKey, cdeType }, "SidecarNotFoundOnServer");
            metrics.logEventWithAsin("Sidecar", "SidecarNotFound", cdeKey);
            return;
        } catch (SidecarDownloadException downloadException) {
            LOG.logError(UPDATE_ANNOTATIONS_MSG, new String[] { cdeKey, cdeType }, "sidecarDownloadFailed");
            metrics.logEventWithAsin("Sidecar", "SidecarDownloadFailed", cdeKey);
            throw new AnnotationsUpdaterException("Error while downloading sidecar");
        }

        // Step 2: Parse the sidecar and save it to the local database
        try {
            // Parsing
            AudibleSidecarAnnotations sidecarAnnotations = sidecarParser.parseSidecar(sidecarPath);

            // Saving to database
            annotationsRepository.saveBookmarks(cdeKey, sidecarAnnotations.getBookmarks());
            // Bookmarks are always saved for cdeKey, but last-position data is written only when
            // the flag is true; with false the parsed LPH is discarded.
            if (shouldUpdateLphFields) {
                annotationsRepository.saveLph(sidecarAnnotations.getLph());
            }

        } catch (AnnotationsRepoException databaseErrorException) {
            // Repository failures are caught ahead of the general handler so they are not counted
            // as SidecarParsingFailed; the original exception is kept as the cause.
            LOG.logException(UPDATE_ANNOTATIONS_MSG, new String[] { cdeKey, cdeType }, "errorWhenSavingAnnotations", databaseErrorException);
            throw new AnnotationsUpdaterException(databaseErrorException);
        } catch (Exception parseException) {
            // Any other exception from parsing or saving, unchecked ones included, lands here and
            // is reported as a parsing failure.
            LOG.logException(UPDATE_ANNOTATIONS_MSG, new String[] { cdeKey, cdeType }, "sidecarParsingFailed", parseException);
            metrics.logEventWithAsin("Sidecar", "SidecarParsingFailed", cdeKey);
            throw new AnnotationsUpdaterException(parseException);
        } finally {
            // Step 3: Delete the downloaded sidecar file
            try {
                // Runs whether the parse and save succeeded or threw, so failed runs leave no
                // downloaded sidecar behind.
                Files.delete(Paths.get(sidecarPath));
            } catch (IOException ioException) {
                // A failed delete is only logged and counted; it does not replace an exception
                // already in flight and does not stop the success steps below.
                metrics.logEventWithAsin("Sidecar", "SidecarFileDeleteFailed", cdeKey);
                LOG.logError(SIDECAR_FILE_DELETE_FAILED_MSG, new String[] { sidecarPath }, "Sidecar file delete failed");
            }
        }

        // Step 4: Log Metrics and send out event if we get here
        metrics.logEventWithAsin("Annotations", "AnnotationsSyncedFromServer", cdeKey);
        LOG.logInfo(UPDATE_ANNOTATIONS_MSG, new String[] { cdeKey, cdeType }, "successfullyUpdatedAnnotations");
        // Reached only when nothing escaped the parse-and-save block, so listeners are told only
        // after the bookmarks are stored.
        notificationService.dispatchEvent(new NotificationEvent(EventType.BOOKMARKS_UPDATED, cdeKey));
    }
}
