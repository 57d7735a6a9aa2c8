/*
 * Connects the audio player and the device registration to a StatsManager that sends listening
 * stats. Once its dependencies are met, it reads the software version, builds the manager from the
 * current business endpoint, and subscribes to registration and player events before registering
 * itself as the service. Player state changes become startListening, stopListeningAt and
 * markAsFinished calls. Registration changes rebuild the manager. All public calls and
 * initStatsManager are synchronized on this instance, so a call never runs against a manager that
 * is halfway through being replaced.
 */
package com.amazon.audible.sdk.stats.service;

import com.amazon.audible.sdk.audiblefile.AudibleFileMetadata;
import com.amazon.audible.sdk.player.AudibleAudioPlayer;
import com.amazon.audible.sdk.player.AudiblePlaybackState;
import com.amazon.audible.sdk.player.PlayerListener;
import com.amazon.audible.sdk.stats.model.StatsMediaItem;
import com.amazon.audible.sdk.stats.model.StoreType;
import com.amazon.audible.sdk.translations.BusinessTranslations;
import com.amazon.ebook.util.log.Log;
import com.amazon.kindle.booklet.ChromeHeaderBar;
import com.amazon.kindle.identity.VersionInfo;
import com.amazon.kindle.restricted.identity.VersionManager;
import com.amazon.kindle.restricted.net.transfer.TransferService;
import com.amazon.kindle.util.osgi.AbstractSimpleService;
import com.amazon.kindle.webservices.registration.AmazonRegistrationService;
import com.amazon.kindle.webservices.registration.RegistrationEvent;
import com.amazon.kindle.webservices.registration.RegistrationListener;

import java.net.URI;

public class StatsManagerServiceImpl extends AbstractSimpleService implements StatsManagerService, RegistrationListener {

    private static final Log LOG = Log.getLogger(StatsManagerService.class.getName());

    private TransferService transferService;
    /**
     * Is null whenever getEndpoint gives no endpoint; every public method checks for that and only
     * logs.
     */
    private StatsManager statsManager;
    private String applicationId;

    @Override
    protected Class[] getDependencies() {
        return new Class[]{
                AmazonRegistrationService.class,
                TransferService.class,
                ChromeHeaderBar.class,
                AudibleAudioPlayer.class,
                VersionInfo.class
        };
    }

    @Override
    protected void dependenciesSatisfied() {
        final AmazonRegistrationService registrationService = (AmazonRegistrationService) getService(AmazonRegistrationService.class);
        if (registrationService == null) {
            LOG.error("StatsManagerService unable to obtain reference to AmazonRegistrationService during dependenciesSatisfied");
            throw new RuntimeException("AmazonRegistrationService not loaded");
        }
        transferService = (TransferService) getService(TransferService.class);
        if (transferService == null) {
            LOG.error("StatsManagerService unable to obtain reference to TransferService during dependenciesSatisfied");
            throw new RuntimeException("TransferService not loaded");
        }
        final AudibleAudioPlayer player = (AudibleAudioPlayer) getService(AudibleAudioPlayer.class);
        if (player == null) {
            LOG.error("StatsManagerService unable to obtain reference to AudiblePlayerService during dependenciesSatisfied");
            throw new RuntimeException("AudiblePlayerService not loaded");
        }

        final VersionManager versionManager = (VersionManager) getService(VersionInfo.class);
        if (versionManager == null) {
            LOG.error("StatsManagerService unable to obtain reference to VersionManager during dependenciesSatisfied");
            throw new RuntimeException("VersionManager not loaded");
        }

        // Must be set before initStatsManager, which passes it to the StatsManager as the app
        // version.
        applicationId = versionManager.getSoftwareVersion();

        // Runs after transferService and applicationId are set, because StatsManager's constructor
        // rejects a null transfer service.
        initStatsManager();

        // Is added after the first initStatsManager, so a later registration change rebuilds a
        // manager that already exists.
        registrationService.addRegistrationListener(this);

        player.addPlayerListener(new PlayerListener() {
            @Override
            public void onStateChanged(final AudiblePlaybackState state) {
                switch (state) {
                    // Each PLAYING state builds an item from the player's current ASIN, duration,
                    // speed and position. StatsManager ignores an item equal to the last one, so
                    // two PLAYING callbacks at the same position with no pause in between produce
                    // only one event.
                    case PLAYING:
                        final AudibleFileMetadata metadata = player.getMetadata();
                        if (metadata != null) {
                            final int position = player.getPosition();
                            // A duration of zero or less, or an empty ASIN, makes this constructor
                            // throw IllegalArgumentException, and nothing in this callback catches
                            // it.
                            final StatsMediaItem statsItem = new StatsMediaItem(
                                    metadata.getAsin(),
                                    new Long(metadata.getDuration()),
                                    player.getPlaybackSpeed(),
                                    false,
                                    new Long(position));
                            startListening(statsItem);
                        }
                        break;
                    case PAUSED:
                        handlePause(player);
                        break;
                    default:
                        break;
                }
            }

            // Each buffering-time update closes the open event at the current position, just as a
            // pause does.
            @Override
            public void onBufferingTimeChanged(final long l) {
                // buffering is treated like a pause
                handlePause(player);
            }

            @Override
            public void onDurationChanged(final int i) {

            }

            @Override
            public void onSpeedChanged(final float v) {

            }

            // Any change to the playing flag, true or false, goes through the PAUSED branch and
            // closes the open event.
            @Override
            public void onPlayingChanged(final boolean b) {
                onStateChanged(AudiblePlaybackState.PAUSED);
            }

            @Override
            public void onPositionChanged(final int i) {

            }

            @Override
            public void onBufferProgress(final int i) {

            }

            @Override
            public void onMetadataLoaded(final AudibleFileMetadata audibleFileMetadata) {

            }

            // On a metadata change, the open event is first closed at the player's position. Then
            // a MarkAsFinished event is sent for an item built from the new metadata, with no
            // start position.
            @Override
            public void onMetadataChanged(final AudibleFileMetadata audibleFileMetadata) {
                if (audibleFileMetadata != null) {
                    final int position = player.getPosition();

                    // stopListeningAt also clears lastItem in StatsManager, so the next PLAYING
                    // state always starts a new event.
                    stopListeningAt(new Long(position));

                    final StatsMediaItem statsItem = new StatsMediaItem(
                            audibleFileMetadata.getAsin(),
                            new Long(audibleFileMetadata.getDuration()),
                            player.getPlaybackSpeed(),
                            false);
                    markAsFinished(statsItem);
                }
            }

            @Override
            public void onPlaybackStarted() {

            }

            @Override
            public void onPlaybackEnded() {

            }
        });

        // Runs last, after the manager and both listeners are in place.
        registerAs(StatsManagerService.class);
    }

    /** Registration methods */

    /**
     * Method called upon changes to registration state. For certain event types it resets the
     * business translations and re-initializes the stats manager.
     *
     * @param event the RegistrationEvent that occurred.
     */
    public void onRegistrationInfoChanged(final RegistrationEvent event) {
        final RegistrationEvent.RegistrationEventType type = event.getEventType();  // the type of registration event
        // Only marketplace changes, registration and deregistration rebuild the manager; all other
        // event types are ignored.
        if (RegistrationEvent.RegistrationEventType.MARKETPLACE_CHANGED.equals(type) ||
                RegistrationEvent.RegistrationEventType.REGISTERED.equals(type) ||
                RegistrationEvent.RegistrationEventType.DEREGISTERED.equals(type)) {
            // The reset comes before initStatsManager so that getEndpoint reads the business
            // translations after the reset.
            BusinessTranslations.reset();
            initStatsManager();
        }
    }

    @Override
    public synchronized void startListening(final StatsMediaItem item) {
        if (this.statsManager != null) {
            this.statsManager.startListening(item);
            LOG.debug(String.format("StatsManagerService startListening(%s)", item.getAsin()));
        } else {
            LOG.error("Attemped to startListening on null statsManager instance");
        }
    }

    @Override
    public synchronized void stopListening() {
        // Passing null tells StatsManager.stopListeningAt that no end position is known.
        stopListeningAt(null);
    }

    @Override
    public synchronized void stopListeningAt(final Long position) {
        if (this.statsManager != null) {
            this.statsManager.stopListeningAt(position);
            LOG.debug("StatsManagerService stopListening()");
        } else {
            LOG.error("Attemped to stopListening on null statsManager instance");
        }
    }

    @Override
    public synchronized void markAsFinished(final StatsMediaItem item) {
        if (this.statsManager != null) {
            this.statsManager.markAsFinished(item);
            LOG.debug(String.format("StatsManagerService markAsFinished(%s)", item.getAsin()));
        } else {
            LOG.error("Attemped to markAsFinished on null statsManager instance");
        }
    }

    /**
     * Replaces the manager every time it runs. A new StatsManager starts with no current event and
     * no last item, so tracking starts over.
     */
    private synchronized void initStatsManager() {
        URI endpoint = getEndpoint();
        if (endpoint == null) {
            // A null manager makes the public methods log an error instead of sending stats, until
            // a registration event gives an endpoint.
            statsManager = null;
            LOG.debug("StatsManager unable to initialize at this time because device is unregistered or marketplace not supported");
        } else {
            this.statsManager = new StatsManager(this.transferService, StoreType.AUDIBLE, endpoint, this.applicationId);
        }
    }

    /**
     * Gives null when no BusinessTranslations instance exists. Otherwise it builds the URI from
     * the API base URL, and URI.create throws IllegalArgumentException if that string is
     * malformed.
     */
    private URI getEndpoint() {
        if (BusinessTranslations.getInstance() == null) {
            return null;
        }
        return URI.create(BusinessTranslations.getInstance().getApiBaseUrl());
    }

    private void handlePause(final AudibleAudioPlayer player) {
        // Any exception from reading the position or stopping the event is logged and goes no
        // further, so player callbacks always return normally from this path.
        try {
            final int position = player.getPosition();
            stopListeningAt(new Long(position));
        } catch (final Exception e) {
            LOG.error("proccessPause", e);
        }
    }
}
