/*
 * On next, previous and jump page navigation, a background task maps the current ebook page
 * position to an audiobook position and stores it as that audiobook's local position. onNavigation
 * passes the work to an Executor: the one given to the constructor, or, when that is null, a
 * wrapper that submits to the shared ThreadPool under a fixed thread name. The task looks up the
 * companion audiobook ASIN through CompanionMappingService and converts the page start position
 * with the IWsPositionSyncManager. It then writes the result to the local LPH and to the content
 * catalog. setWsPositionSyncManager can replace the sync manager later but refuses null.
 */
package com.amazon.audible.krx;

import com.amazon.audible.platform.sdk.hushpuppy.services.cm.CompanionMappingService;
import com.amazon.audible.platform.sdk.hushpuppy.services.cm.EBookFormat;
import com.amazon.audible.sdk.hushpuppy.services.cm.impl.ContentCatalogUpdateHelper;
import com.amazon.audible.sdk.hushpuppy.syncfile.IWsPositionSyncManager;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.Profiler;
import com.amazon.ebook.util.thread.ThreadPool;
import com.amazon.kindle.krx.IKindleReaderSDK;
import com.amazon.kindle.reader.commons.events.NavigationHandler;
import com.amazon.kindle.reader.commons.events.ReaderNavigationEvent;
import com.amazon.kindle.reader.commons.interfaces.IBook;

import java.util.concurrent.Executor;

/**
 * Handle local audible position update on next, previous or jump page events.
 */
public class AudibleNavigationHandler implements NavigationHandler<IBook> {

    private static final Log LOG = Log.getLogger(AudibleNavigationHandler.class.getName());

    /**
     * Thread name the default executor built in the constructor passes to ThreadPool with each
     * submitted task.
     */
    private static final String updaterThreadName = "AudibleNavigationHandlerLPHUpdaterThread";

    private final CompanionMappingService companionMappingService;

    /**
     * Not final so setWsPositionSyncManager can replace it. The constructor may still store null,
     * which is why updateAudioPositionFromEbook checks it before each use.
     */
    private IWsPositionSyncManager wsPositionSyncManager;

    private final IKindleReaderSDK readerSdk;

    private final MetricsUtils metricsUtils;

    private final Executor executor;

    AudibleNavigationHandler(final IKindleReaderSDK readerSdk,
                                    final CompanionMappingService cms,
                                    final IWsPositionSyncManager wsPositionSyncManager,
                                    final Executor executor) {
        // Uses the MetricsUtils singleton. The executor may be null here, and the full constructor
        // then supplies the ThreadPool-backed default.
        this(readerSdk,
             cms,
             wsPositionSyncManager,
             MetricsUtils.getInstance(),
             executor);
    }

    AudibleNavigationHandler(final IKindleReaderSDK readerSdk,
                             final CompanionMappingService cms,
                             final IWsPositionSyncManager wsPositionSyncManager,
                             final MetricsUtils metricsUtils,
                             final Executor executor) {
        this.readerSdk = readerSdk;
        this.companionMappingService = cms;
        this.wsPositionSyncManager = wsPositionSyncManager;
        this.metricsUtils = metricsUtils;
        /**
         * If no executor is passed, tasks run on the shared thread pool under a named thread.
         */
        if (executor == null) {
            this.executor = new Executor() {
                @Override
                public void execute(final Runnable r) {
                    ThreadPool.getInstance().submit(r, updaterThreadName);
                }
            };
        } else {
            this.executor = executor;
        }
    }

    @Override
    public void onNavigation(final ReaderNavigationEvent<IBook> readerNavigationEvent) {
        // getEventType() is called on the event before anything is scheduled, so a null event or
        // event type throws on the caller's thread.
        LOG.info(String.format("Received onNavigation with event type: %s", readerNavigationEvent.getEventType().toString()));

        // Only the three page events schedule an update; every other event type reaches default
        // and is ignored.
        switch (readerNavigationEvent.getEventType()) {
            case NEXT_PAGE:
            case PREVIOUS_PAGE:
            case JUMP_PAGE:
                //On next, prev and jump_page, trigger a task to update the LPH of the audiobook
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The profiler covers the whole lookup and update. If
                        // updateAudioPositionFromEbook throws, the dump is skipped and the
                        // exception leaves run() on the executor's thread.
                        final Profiler profiler = new Profiler("AudibleNavigationHandler-handleUpdatedLPH");
                        //Update the audiobook position from the ebook position.
                        updateAudioPositionFromEbook(readerNavigationEvent.getSource());
                        profiler.dump();
                    }
                });
                break;
            default:
                break;
        }
    }

    public void setWsPositionSyncManager(final IWsPositionSyncManager wsPositionSyncManager) {
        // Rejecting null means a caller can replace an existing manager through this setter but
        // never clear it.
        if (wsPositionSyncManager == null) {
            throw new IllegalArgumentException("Cannot update this wsPositionSyncManager, it is passed null. ");
        }
        this.wsPositionSyncManager = wsPositionSyncManager;
    }

    /**
     * This function gets the IBook representing the currently opened ebook, gets the ebook asin from this.
     * Using this ebook asin it finds the corresponding audiobook asin and finally uses the WsPositionSyncManager
     * to find the corresponding audiobook postion and updates the local audiobook lph.
     */
    private void updateAudioPositionFromEbook(final IBook book) {
        // These argument checks throw inside the executor task, not to the code that raised the
        // navigation event.
        if (book == null) {
            throw new IllegalArgumentException("IBook passed is null");
        }
        final String ebookAsin = book.getBookMetadata().getASIN();
        if (StringUtils.isNullOrEmpty(ebookAsin)) {
            throw new IllegalArgumentException("IBook passed does not contain valid asin");
        }
        //Update local audio lph of the corresponding audiobook.
        if (wsPositionSyncManager == null) {
            //This should ideally not happen.
            LOG.warning("Cannot update this local LPH, as WsPositionSyncManager associated with ebook is null.");
            return;
        }
        // Only the ASIN is read from the IBook, so the lookup is given EBookFormat.UNKNOWN as the
        // format. A null or empty result is counted as a metrics event and ends the update.
        final String audiobookAsin = companionMappingService.findAudiobookAsin(ebookAsin, EBookFormat.UNKNOWN);
        if (StringUtils.isNullOrEmpty(audiobookAsin)) {
            metricsUtils.logEvent("WhisperSyncForVoice",
                                    "PageNavigationNoCompanionFound");
            LOG.warning("Cannot update this local LPH, an audiobook companion was not found.");
            return;
        }
        LOG.info(String.format("Ebook Asin: %s, Audiobook Asin: %s.", ebookAsin, audiobookAsin));
        // The position is read from the reader's current navigator when the task runs, not from
        // the event, so it reflects whatever page is open at that moment.
        final int ebookPosition = readerSdk.getReaderManager().getCurrentBookNavigator()
                .getCurrentPageStartPosition().getIntPosition();
        // adjustPosition converts the int ebook position to a long audio position; a result of -1
        // means no match and stops the update before anything is written.
        final long audioPosition = wsPositionSyncManager.adjustPosition(ebookPosition);
        if (-1L == audioPosition) {
            //Cannot find the matching audio position of the ebook.
            LOG.warning("Cannot find the local audio position matching the ebook.");
            return;
        }

        LOG.info(String.format("Found matching position, Ebook Pos = %d, Audio Pos = %d, going to update audio lph",
                               ebookPosition,
                               audioPosition));

        // The same audiobook ASIN and audio position are written twice: to the local LPH here,
        // then to the content catalog's listening progress and recency just below.
        AudibleSdkUtil.updateLocalLphFromService(audiobookAsin,
                         audioPosition,
                         false,
                         false);

        ContentCatalogUpdateHelper.updateListeningProgressAndRecency(audiobookAsin,
                                           audioPosition,
                                           true,
                                           true);
    }
}
