package com.amazon.audible.sdk.naviation.impl;

import com.amazon.audible.platform.sdk.hushpuppy.navigation.CompanionNotFoundException;
import com.amazon.audible.platform.sdk.hushpuppy.navigation.NavigationManager;
import com.amazon.audible.platform.sdk.hushpuppy.services.cm.EBookFormat;
import com.amazon.audible.sdk.booklet.LaunchIntent;
import com.amazon.audible.sdk.booklet.StartAudibleBookletAction;
import com.amazon.audible.sdk.hushpuppy.domain.relationship.IRelationship;
import com.amazon.audible.sdk.hushpuppy.repository.HushpuppyRepoException;
import com.amazon.audible.sdk.hushpuppy.repository.IHushpuppyRepository;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;

import java.util.List;

/**
 * {@link NavigationManager} implementation.
 *
 */
public class NavigationManagerImpl implements NavigationManager {
    private static final Log LOG = Log.getLogger(NavigationManagerImpl.class.getSimpleName());

    private static final LogMessage companionNotFoundMessage =
                        new LogMessage("CompanionNotFound", new String[]{"error"});
    private static final LogMessage audioCompanionNowOwnedMessage =
                        new LogMessage("AudioCompanionNowOwned", new String[]{"error"});

    /**
     * The app name passed to the booklet launcher by startAudibleBooklet.
     */
    public static final String readerAppName = "Reader";

    private final IHushpuppyRepository hushpuppyRepository;


    /**
     * Constructor
     * @param repository
     */
    public NavigationManagerImpl(IHushpuppyRepository repository) {
        hushpuppyRepository = repository;
    }

    /**
     * Start the Audible booklet for the given audiobook
     * @param asin audiobook ASIN
     */
    @Override
    public void startAudibleBooklet(String asin) {
        LOG.info("Starting Audible booklet");
        StartAudibleBookletAction.openBookletByAsin(
                            asin,
                            readerAppName,
                            LaunchIntent.LAUNCH_DEFAULT,
                            true);
    }

    /**
     * Navigate to full AudioBook.
     * @param ebookAsin ebook ASIN
     * @param ebookFormat ebook format
     * @throws CompanionNotFoundException if navigation fails
     */
    @Override
    public void navigateToAudiobook(String ebookAsin, EBookFormat ebookFormat)
            throws CompanionNotFoundException {
        AudibleSdkUtil.logDebug(LOG, String.format(
                "Navigate to Audiobook %s ebookAsin, %s ebookFormat", ebookAsin, ebookFormat));
        // Throws CompanionNotFoundException before any booklet is opened when no owned companion
        // is found.
        final String audiBookAsin = findCompanionAsin(ebookAsin, ebookFormat);

        startAudibleBooklet(audiBookAsin);

    }

    /**
     * Get the full AudioBook ASIN for the input ebook Asin and ebook ebookFormat
     */
    public String findCompanionAsin(String ebookAsin, EBookFormat ebookFormat)
            throws CompanionNotFoundException {
        AudibleSdkUtil.logDebug(LOG, String.format(
                "Get Audiobook asin for %s ebookAsin, %s ebookFormat", ebookAsin, ebookFormat));
        List<IRelationship> companions = null;
        try {
            // ebookFormat must not be null. Only HushpuppyRepoException is caught, so a null
            // format raises NullPointerException instead of CompanionNotFoundException.
            companions = hushpuppyRepository.findRelationships(ebookAsin, null,
                    ebookFormat.name());
        }catch (HushpuppyRepoException e) {
            // The repository error is logged, then replaced with CompanionNotFoundException so
            // callers handle one exception type.
            LOG.info(companionNotFoundMessage, new String[]{e.getMessage()}, null);

            throw new CompanionNotFoundException("Failed to navigate to player");
        }
        // A null list and an empty list are handled alike. Only the first relationship is
        // examined: later entries are ignored even if one is an owned audiobook, and a null first
        // entry fails the same way as an unowned one.
        if ((companions != null) && (!companions.isEmpty())){
            // just navigate to the first companion if it is a fully owned audio book
            if ((null != companions.get(0)) && (companions.get(0).isOwnedAudiobook())) {
                return companions.get(0).getAudioCompanion().getASIN();
            } else {

                LOG.info(audioCompanionNowOwnedMessage,
                        new String[]{"No full audio companion found for the give ebook asin"}, null);

                throw new CompanionNotFoundException(
                        "Unable to find full companion audiobook, Failed to navigate to player");
            }
        } else {
            LOG.info(companionNotFoundMessage, new String[]{"No companion found for the given ebook asin"}, null);

            throw new CompanionNotFoundException(
                    "Unable to find companion audiobook, Failed to navigate to player");
        }

    }

    /**
     * Navigate to Reader App; not implemented, only logs.
     * @param ebookAsin ebook ASIN
     */
    @Override
    public void navigateToReader(String ebookAsin) {
        LOG.info("navigateToReader is not implemented");
    }

    /**
     * Navigate to EBook Companion, i.e to AudioBook; not implemented, only logs.
     * @param ebookAsin ebook ASIN
     */
    @Override
    public void navigateToEBookCompanion(String ebookAsin) {
        LOG.info("navigateToEBookCompanion is not implemented");
    }
}
