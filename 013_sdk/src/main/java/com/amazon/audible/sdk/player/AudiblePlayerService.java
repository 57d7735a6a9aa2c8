/*
 * Plays one audio title at a time through a player obtained from AudioService, and publishes
 * itself as an OSGi service. setFilePath loads the file's metadata, restores the saved position
 * and opens the source. b(PlayableEvent) then maps player events to an AudiblePlaybackState, which
 * PlayerListeners and the Bluetooth AVRCP status follow. While playing, a one-second Swing timer
 * polls the position; this drives listener updates, chapter tracking, catalog percentages and a
 * pause at the edge of a partly downloaded file. Positions are saved as local LPH records on
 * pause, seek, completion and power or storage events, which also close the title and later reopen
 * it.
 */
package com.amazon.audible.sdk.player;

import com.amazon.audible.sdk.annotations.AudibleAnnotationsManager;
import com.amazon.audible.sdk.annotations.domain.AnnotationType;
import com.amazon.audible.sdk.annotations.domain.AudibleLPH;
import com.amazon.audible.sdk.annotations.repository.impl.AudibleAnnotationsRepository;
import com.amazon.audible.sdk.audiblefile.AudibleFileMetadata;
import com.amazon.audible.sdk.audiblefile.AudibleMetadataHelper;
import com.amazon.audible.sdk.metrics.AudioServiceMetrics;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.audible.sdk.notification.domain.EventType;
import com.amazon.audible.sdk.notification.domain.NotificationEvent;
import com.amazon.audible.sdk.notification.domain.NotificationListener;
import com.amazon.audible.sdk.notification.services.AudibleNotificationService;
import com.amazon.audible.sdk.todo.handler.ProgressiveFileDownloadEvent;
import com.amazon.audible.sdk.util.AudibleCatalogUtils;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.ebook.util.net.URIUtility;
import com.amazon.ebook.util.thread.ThreadPool;
import com.amazon.kindle.content.catalog.CatalogService;
import com.amazon.kindle.device.BTService;
import com.amazon.kindle.device.BluetoothConnection;
import com.amazon.kindle.device.BluetoothListener;
import com.amazon.kindle.device.BluetoothMetaData;
import com.amazon.kindle.device.BluetoothPlaybackData;
import com.amazon.kindle.device.BluetoothSwitchOffException;
import com.amazon.kindle.device.CommunicationException;
import com.amazon.kindle.device.NoConnectionException;
import com.amazon.kindle.device.PowerManagementStateEvent;
import com.amazon.kindle.device.PowerManagementStateListener;
import com.amazon.kindle.device.PowerService;
import com.amazon.kindle.device.UserStoreEvent;
import com.amazon.kindle.device.UserStoreListener;
import com.amazon.kindle.device.UserStoreService;
import com.amazon.kindle.media.AudiblePlayer;
import com.amazon.kindle.media.AudioException;
import com.amazon.kindle.media.AudioService;
import com.amazon.kindle.media.AudioSource;
import com.amazon.kindle.media.PlayableEvent;
import com.amazon.kindle.media.PlayableListener;
import com.amazon.kindle.media.Player;
import com.amazon.kindle.net.Wireless;
import com.amazon.kindle.profile.household.HouseholdService;
import com.amazon.kindle.restricted.webservices.authentication.TokenAuthenticationService;
import com.amazon.kindle.util.osgi.AbstractSimpleService;
import com.amazon.kindle.util.osgi.ServiceAccessor;
import com.amazon.kindle.webservices.registration.AmazonRegistrationService;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.Timer;

import org.json.simple.JSONObject;

/**
 * One instance receives every callback this service subscribes to: user-store, power, player,
 * notification and Bluetooth events. The overloaded a(...) and b(...) methods below are those
 * entry points, told apart by parameter type. State is shared across these callback threads, the
 * Swing timer thread, the executors and API callers. That is why position, metadata, playback
 * state, AVRCP and LPH writes each use their own lock object.
 */
public class AudiblePlayerService extends AbstractSimpleService implements AudibleAudioPlayer, BluetoothListener,
        PowerManagementStateListener, UserStoreListener, PlayableListener, NotificationListener {
    private static final Log LOG = Log.getLogger(AudiblePlayerService.class.getSimpleName());
    private static final String ERROR_CODE_KEY = "errorCode";
    /**
     * Structured log templates. The String[] names the parameters, which the String arrays passed
     * with LOG.warning or LOG.error fill in order.
     */
    private static final LogMessage terminatedWhilePlayingMessage = new LogMessage(
            "Service was terminated while file while file was playing", new String[] { "file" });
    private static final LogMessage serviceNotLoadedMessage = new LogMessage("ServiceNotLoaded",
            new String[] { "serviceName" });
    private static final LogMessage recordLphFailedMessage = new LogMessage("RecordLphException",
            new String[] { "pos" });
    private static final LogMessage openFileFailedMessage = new LogMessage("FailedToOpenFile",
            new String[] { "filePath", "error_code" });
    private static final LogMessage metadataOpenFailedMessage = new LogMessage("FailedToOpenFile",
            new String[] { "filePath" });

    /**
     * Error code read from an ERROR player event that b() treats as proof that playback is already
     * running. The state becomes PLAYING instead of ERROR, and no error is reported to listeners.
     */
    private static final int ALREADY_IN_PROGRESS_ERROR_CODE = 12;
    /**
     * Two-second safety margin before the downloaded limit. With metadata.getPosition() at 60000
     * and currentPos at 58500, updateTitleInfo sees 58500 + 2000 = 60500 > 60000 and pauses
     * playback.
     */
    private static final long POSITION_MARGIN_MS = TimeUnit.SECONDS.toMillis(2);
    static final String PLAY_EVENT = "PlayEvent";
    static final String PAUSE_EVENT = "PauseEvent";
    static final String STOP_EVENT = "StopEvent";
    static final String FORWARD_EVENT = "ForwardEvent";
    static final String BACKWARD_EVENT = "BackwardEvent";
    static final String REWIND_EVENT = "RewindEvent";
    static final String FAST_FORWARD_EVENT = "FastForwardEvent";

    private static final int AVRCP_STATE_PLAYING = 1;
    /**
     * Status code sent in BluetoothPlaybackData whenever the player is not PLAYING, and by
     * resetAvrcpPlaybackState together with position 0.
     */
    private static final int AVRCP_STATE_PAUSED = 2;

    private static final int AVRCP_COMMAND_PLAY = 3;
    private static final int AVRCP_COMMAND_PAUSE = 4;
    private static final int AVRCP_COMMAND_STOP = 5;
    private static final int AVRCP_COMMAND_NEXT = 6;
    private static final int AVRCP_COMMAND_PREV = 7;
    private static final int AVRCP_COMMAND_FAST_FORWARD = 8;
    private static final int AVRCP_COMMAND_REWIND = 9;

    /**
     * Track number sent by resetAvrcpMetadata. Real tracks are numbered from 1 (chapter index + 1
     * in updateAvrcpMetadata), so 0 marks no track.
     */
    private static final int AVRCP_CHAPTER_NONE = 0;
    /**
     * Player name carried in every BluetoothMetaData built by updateAvrcpMetadata. The reset
     * metadata sends an empty name instead.
     */
    private static final String PLAYER_NAME = "Audible";

    /**
     * Speed applied to the player on open and by setPlaybackSpeed. It stays 1.0 until the
     * preferences store is read, which happens in the background after dependenciesSatisfied and
     * again in each setFilePath.
     */
    private float narrationSpeed = 1.0f;
    private final Object positionLock = new Object();
    /**
     * Last known playback position. Set from the saved LPH on load, from the player on each timer
     * tick and after each seek. Set back to 0 on completion and by clearState. Readers and writers
     * mostly hold positionLock.
     */
    private int currentPos; // in milliseconds
    /**
     * Finished marker written into every saved LPH. It is null when no LPH existed, loaded from
     * the LPH's synced value, and set to true by processCompleteEvent. computeProgressPercent
     * reports 100 when it is true and the position is 0.
     */
    private Boolean finishedFlag;
    private String filePath;
    private AudibleFileMetadata fileMetadata;
    private final Object metadataLock = new Object(); // guard for this.fileMetadata object
    /**
     * True between the khm and khn player events. Both AVRCP update methods and
     * resetAvrcpMetadataAndState do nothing while it is false.
     */
    private final AtomicBoolean audioServiceOpened = new AtomicBoolean(false);
    private final Object avrcpLock = new Object();
    private BTService btService;
    private ExecutorService avrcpExecutor;
    private ExecutorService callbackExecutor;
    /**
     * Tracks whether this instance is currently registered with BTService. It makes registration
     * in setFilePath and removal in resetPlayer happen at most once each.
     */
    private final AtomicBoolean btListenerRegistered = new AtomicBoolean(false);
    private ResourceBundle resourceBundle;
    private final List<PlayerListener> listeners = new ArrayList<>();
    /**
     * Busy flag for savePositionAsync. While one background save runs, further save requests are
     * dropped, not queued, so the value that wins is the one that started first.
     */
    private final AtomicBoolean savingPosition = new AtomicBoolean(false);
    /**
     * Busy flag for updateContentCatalog. Requests arriving while an update runs are dropped,
     * including forced ones.
     */
    private final AtomicBoolean updatingCatalog = new AtomicBoolean(false);
    /**
     * Whether this instance is subscribed to PROGRESSIVE_DOWNLOAD notifications. Subscription lets
     * onEvent raise the downloaded limit of the current title.
     */
    private boolean progressiveDownloadActive;
    /**
     * Last percentage sent to the catalog. -1 means none sent, so the first computed percentage
     * always differs and is sent.
     */
    private int lastCatalogPercent = -1;
    /**
     * Path remembered by saveFileAndResetPlayer when the title is closed for suspend, shutdown or
     * storage events. reloadFileInPlayer consumes it once and clears it.
     */
    private String pendingReloadFile;
    private Timer timer;
    /**
     * Chapter index last seen. checkChapterChange compares it against a fresh lookup to detect
     * crossing a chapter boundary, and getDuration and getCurrentChapterDuration index chapters
     * with it.
     */
    private int currentChapterIndex;
    private AudiblePlayer audiblePlayer;
    private AudiblePlaybackState playbackState = AudiblePlaybackState.UNINITIALIZED;
    private final Object playbackStateLock = new Object();
    /**
     * Request timestamps in milliseconds, used to measure how long the player takes to send the
     * matching event. Each is cleared to 0 when that event arrives, and 0 means no measurement is
     * pending.
     */
    private long playStartTime;
    private long pauseStartTime;
    private long seekStartTime;
    private long speedChangeStartTime;
    private long openStartTime;
    /**
     * Set when setFilePath replaces a title that was playing. It is passed to the file-opened
     * metric on the next khm event and cleared on khm and khr.
     */
    private boolean openedAfterLoad;
    private AudibleNotificationService notificationService;
    /**
     * Cleared by setMuted(true). While false, incoming AVRCP commands are ignored and a Bluetooth
     * reconnection does not push metadata or state.
     */
    private final AtomicBoolean playbackEnabled = new AtomicBoolean(true);
    /**
     * Serializes saveOrUpdateLph, so a synchronous save from pause or reset and a background save
     * from savePositionAsync do not build and store LPH records at the same time.
     */
    private final Object lphLock = new Object(); // for saveLPH
    private AudioServiceMetrics metrics;
    private ServiceAccessor serviceAccessor;

    private Executor executor;
    private AudibleAnnotationsRepository annotationsRepository;
    private AudibleAnnotationsManager annotationsManager;
    private AudibleCatalogUtils catalogUtils;
    private AudiblePlayerPreferencesService preferencesService;

    /**
     * Constructor taking all collaborators. dependenciesSatisfied replaces metrics and
     * catalogUtils only when they are null, but it always overwrites preferencesService with the
     * registered service. A null executor makes getExecutor fall back to ThreadPool. Null
     * annotation collaborators fall back to their getInstance singletons on first use.
     */
    AudiblePlayerService(ServiceAccessor serviceAccessor, AudioServiceMetrics metrics,
            AudibleAnnotationsRepository annotationsRepository, AudibleAnnotationsManager annotationsManager,
            Executor executor, AudiblePlayerPreferencesService preferences, AudibleCatalogUtils catalogUtils,
            ResourceBundle resourceBundle, BTService btService, ExecutorService callbackExecutor,
            ExecutorService avrcpExecutor) {
        this.metrics = metrics;
        this.serviceAccessor = serviceAccessor;
        this.annotationsRepository = annotationsRepository;
        this.annotationsManager = annotationsManager;
        this.executor = executor;
        this.preferencesService = preferences;
        this.catalogUtils = catalogUtils;
        this.resourceBundle = resourceBundle;
        this.btService = btService;
        this.callbackExecutor = callbackExecutor;
        this.avrcpExecutor = avrcpExecutor;
    }

    /**
     * Default constructor. The service acts as its own ServiceAccessor. Single-thread executors
     * make timer callbacks and AVRCP updates each run one at a time, in submission order.
     * btService stays null and is fetched lazily by getBtService.
     */
    public AudiblePlayerService() {
        AudibleSdkUtil.logDebug(LOG, "AudiblePlayerService ctor");
        this.serviceAccessor = this;
        this.callbackExecutor = Executors.newSingleThreadExecutor();
        this.avrcpExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * The services looked up in dependenciesSatisfied. BTService is not listed; it is fetched on
     * first use instead.
     */
    protected Class[] getDependencies() {
        return new Class[] { Wireless.class, HouseholdService.class, AmazonRegistrationService.class,
                TokenAuthenticationService.class, UserStoreService.class, PowerService.class, CatalogService.class,
                AudioService.class, AudibleNotificationService.class, AudiblePlayerPreferencesService.class };
    }

    /**
     * Registers as a listener with the user-store and power services, attaches to the player from
     * AudioService, then resolves the notification service, metrics, catalog and preferences. Any
     * missing user-store, power, notification, preferences or needed catalog service throws
     * RuntimeException before registerAs is reached. A missing AudioService or player is only
     * logged, which leaves audiblePlayer null.
     */
    protected void dependenciesSatisfied() {
        UserStoreService userStoreService = (UserStoreService) serviceAccessor.getService(UserStoreService.class);
        if (userStoreService != null) {
            userStoreService.a(this);
        } else {
            LOG.error(serviceNotLoadedMessage, new String[] { "UserStoreService" }, "couldNotGetUserStoreService");
            throw new RuntimeException("UserStoreService not loaded");
        }

        PowerService powerService = (PowerService) serviceAccessor.getService(PowerService.class);
        if (powerService != null) {
            powerService.a(this);
        } else {
            LOG.error(serviceNotLoadedMessage, new String[] { "PowerService" }, "couldNotGetPowerService");
            throw new RuntimeException("PowerService not loaded");
        }

        AudioService audioService = (AudioService) serviceAccessor.getService(AudioService.class);
        if (audioService != null) {
            audiblePlayer = audioService.cEs();
            if (audiblePlayer == null) {
                LOG.error("Failed to get AudiblePlayer from audio service");
            } else {
                audiblePlayer.a(this);
            }
        } else {
            LOG.error(serviceNotLoadedMessage, new String[] { "AudioService" }, "couldNotGetAudioService");
        }

        notificationService = (AudibleNotificationService) serviceAccessor
                .getService(AudibleNotificationService.class);
        if (notificationService == null) {
            LOG.error(serviceNotLoadedMessage, new String[] { "AudibleNotificationService" },
                    "couldNotGetAudibleNotificationService");
            throw new RuntimeException("AudibleNotificationService not loaded");
        }

        if (metrics == null) {
            metrics = new AudioServiceMetrics(MetricsUtils.getInstance());
        }
        if (catalogUtils == null) {
            CatalogService catalogService = (CatalogService) serviceAccessor.getService(CatalogService.class);
            if (catalogService == null) {
                LOG.error(serviceNotLoadedMessage, new String[] { "CatalogService" }, "couldNotGetCatalogService");
                throw new RuntimeException("CatalogService not loaded");
            }
            catalogUtils = new AudibleCatalogUtils(catalogService);
        }

        AudiblePlayerPreferencesService preferences = (AudiblePlayerPreferencesService) serviceAccessor
                .getService(AudiblePlayerPreferencesService.class);
        if (preferences == null) {
            LOG.error(serviceNotLoadedMessage, new String[] { "AudiblePlayerPreferencesService" },
                    "couldNotGetAudiblePlayerPreferences");
            throw new RuntimeException("AudiblePlayerPreferencesService not loaded");
        }
        this.preferencesService = preferences;

        /**
         * Exposes our service in the OSGi space.
         */
        registerAs(AudibleAudioPlayer.class);

        // start thread to read from playerprefs store
        getExecutor("readNarrationSpeed").execute(() -> {
            // Runs on a pool thread. Play stores a last-played title and pause and reset clear it,
            // so a non-empty value here means the previous run ended while playing. The value is
            // cleared so the restart is reported once.
            narrationSpeed = preferencesService.getNarrationSpeed(metrics);
            String title = preferencesService.getLastPlayedTitle(metrics);
            if (!StringUtils.isNullOrEmpty(title)) {
                preferencesService.clearLastPlayedTitle(metrics);
                LOG.warning(terminatedWhilePlayingMessage, new String[] { title },
                        "Service was terminated while file " + title + " was playing");
                metrics.reportDeviceRestartedWhilePlaying();
            }
        });

    }

    /**
     * Loads a new title into the player. A null or empty path throws IllegalArgumentException. The
     * current path returns at once. A title that is playing is paused and its position force-saved
     * first. Metadata failures of any kind become AudioException(3). A bad URI becomes
     * AudioException(2), and a failed open rethrows the player's AudioException. Both of the last
     * two call clearState, so no half-loaded title remains.
     */
    @Override
    public void setFilePath(final String filePath) throws AudioException {
        if (StringUtils.isNullOrEmpty(filePath)) {
            LOG.error("init: file path not provided");
            metrics.reportPlayerInitNoFileProvidedError();
            throw new IllegalArgumentException("file path not provided");
        }
        // Only the path string is compared, so reselecting the same path neither reloads metadata
        // nor reopens the source.
        if (filePath.equals(this.filePath)) {
            AudibleSdkUtil.logDebug(LOG, "file " + this.filePath + " already selected in the player");
            metrics.reportPlayerInitFileAlreadyInitialized();
            return;
        }

        // Same test as hasFileSelected() plus isPlaying(). The asin and position are read after
        // the pause so the replaced title's final position is what gets saved.
        if (!StringUtils.isNullOrEmpty(this.filePath) && getMetadata() != null && !StringUtils.isNullOrEmpty(getAsin()) && isPlaying()) {
            pauseInternal();
            openStartTime = System.currentTimeMillis();
            openedAfterLoad = true;
            if (getMetadata() != null && !StringUtils.isNullOrEmpty(getAsin())) {
                String asin = getAsin();
                int position = getPosition();
                savePositionAsync(asin, position, true, true);
            }
        }

        // Path and metadata are cleared before loading. If loading throws, the service reports no
        // selected file instead of the previous one.
        lastCatalogPercent = -1;
        this.filePath = null;
        setFileMetadata(null);
        registerBtListener();

        AudibleFileMetadata metadata = null;
        try {
            metadata = loadFileMetadata(filePath);
        } catch (RuntimeException e) {
            if (Log.isDebugEnabled()) {
                LOG.warning(metadataOpenFailedMessage, new String[] { filePath },
                        "init: fail to open file to get metadata", e);
            } else {
                LOG.error("init: fail to open file to get metadata", e);
            }
            metrics.reportPlayerInitFailedToOpenFileToGetMetadata(e.getMessage());
            throw new AudioException(3);
        } catch (Throwable e) {
            if (Log.isDebugEnabled()) {
                LOG.warning(metadataOpenFailedMessage, new String[] { filePath },
                        "init: fail to open file to get metadata", e);
            } else {
                LOG.error("init: fail to open file to get metadata", e);
            }
            metrics.reportPlayerInitFailedToOpenFileToGetMetadata(e.getMessage());
            throw new AudioException(3);
        }

        // The path is stored only after metadata loaded. loadLastPosition must follow
        // setFileMetadata, because it looks up the saved LPH by the metadata's asin.
        this.filePath = filePath;
        narrationSpeed = preferencesService.getNarrationSpeed(metrics);

        loadLastPosition();
        if (Log.isDebugEnabled()) {
            AudibleSdkUtil.logDebug(LOG, "init: filepath - " + filePath + "; currentPos - " + currentPos);
        } else {
            getAsin();
            LOG.info("init: currentPos - " + currentPos);
        }

        AudioSource audioSource = new AudioSource();

        URI uri;
        try {
            uri = URIUtility.vA(filePath);
        } catch (URISyntaxException e) {
            if (Log.isDebugEnabled()) {
                LOG.warning(metadataOpenFailedMessage, new String[] { filePath }, "init: invalid uri", e);
            } else {
                LOG.error("init: invalid uri.", e);
            }
            metrics.reportPlayerInitUriException();
            clearState();
            throw new AudioException(2);
        }

        try {
            // The AudioSource built from the URI is handed to audiblePlayer. Any AudioException
            // here clears all state before being rethrown, so the caller can retry with
            // setFilePath.
            audioSource.l(uri);
            audiblePlayer.a(audioSource);
        } catch (AudioException e) {
            if (Log.isDebugEnabled()) {
                LOG.warning(openFileFailedMessage, new String[] { filePath, String.valueOf(e.getErrorCode()) },
                        "init: failed to open file", e);
            } else {
                LOG.error("init: failed to open file", e);
            }

            clearState();
            throw e;
        }

        // Starts chapter tracking at the chapter holding the restored position, so the first timer
        // tick does not report a chapter change.
        currentChapterIndex = getJumpForwardSeconds();

        notifySourceChanged(metadata);
        // A title not fully downloaded needs onEvent to raise its downloaded limit as data
        // arrives. A complete title drops that subscription if one was left from the previous
        // title.
        if (!metadata.isComplete()) {
            startProgressiveDownload();
        } else {
            stopProgressiveDownload();
        }
    }

    /**
     * Idempotent through progressiveDownloadActive, so repeated loads of partial titles register
     * the listener once.
     */
    private void startProgressiveDownload() {
        if (progressiveDownloadActive) {
            return;
        }

        notificationService.addListener(this, EventType.PROGRESSIVE_DOWNLOAD);
        progressiveDownloadActive = true;
    }

    private void stopProgressiveDownload() {
        if (!progressiveDownloadActive) {
            return;
        }

        notificationService.removeListener(this, EventType.PROGRESSIVE_DOWNLOAD);
        progressiveDownloadActive = false;
    }

    /**
     * Uses the injected repository when given, otherwise the shared instance on first use.
     */
    private AudibleAnnotationsRepository getAnnotationsRepository() {
        if (annotationsRepository == null) {
            annotationsRepository = AudibleAnnotationsRepository.getInstance();
        }
        return annotationsRepository;

    }

    private AudibleAnnotationsManager getAnnotationsManager() {
        if (annotationsManager == null) {
            annotationsManager = AudibleAnnotationsManager.getInstance();
        }
        return annotationsManager;
    }

    /**
     * Percentage of the title played. It throws IllegalStateException when no metadata is loaded
     * or the duration is not positive. A finished title parked at 0 reports 100; otherwise
     * AudibleSdkUtil.calculatePercent(currentPos, duration) gives the value. updateContentCatalog
     * catches and logs these exceptions.
     */
    private int computeProgressPercent() {
        AudibleFileMetadata metadata = getMetadata();
        if (metadata == null) {
            throw new IllegalStateException("No file selected in player");
        }
        synchronized (positionLock) {
            if (metadata.getDuration() <= 0) {
                LOG.error("No file selected in player");
                throw new IllegalStateException("No file selected in player");
            }
            // processCompleteEvent sets currentPos to 0 and finishedFlag to true, so without this
            // case a finished title would report 0 percent to the catalog.
            if (currentPos <= 0 && finishedFlag != null && finishedFlag.booleanValue()) {
                return 100;
            }

            return AudibleSdkUtil.calculatePercent(currentPos, metadata.getDuration());
        }

    }

    /**
     * Delegates metadata parsing to AudibleMetadataHelper; loadFileMetadata is its only caller
     * here.
     */
    AudibleFileMetadata getAudibleFileMetadata(String filePath) {
        return AudibleMetadataHelper.getAudibleFileMetadata(filePath);
    }

    private void setFileMetadata(AudibleFileMetadata metadata) {
        synchronized (this.metadataLock) {
            this.fileMetadata = metadata;
        }
    }

    /**
     * Publishes the metadata before returning, so getMetadata and getAsin see the new title before
     * filePath is set.
     */
    private AudibleFileMetadata loadFileMetadata(String filePath) {
        AudibleFileMetadata metadata = getAudibleFileMetadata(filePath);
        setFileMetadata(metadata);
        return metadata;
    }

    /**
     * Restores position and finished marker from the LOCAL_LPH record for the title's asin. With
     * no record it starts at 0 with a null marker. With no asin it returns and leaves both fields
     * unchanged.
     */
    private void loadLastPosition() {
        String asin = getAsin();
        if (asin == null) {
            return;
        }
        AudibleLPH lph = getAnnotationsRepository().getLph(asin, AnnotationType.LOCAL_LPH);
        currentPos = lph != null ? (int) lph.getStartPosition() : 0;
        finishedFlag = lph != null ? lph.getSynced() : null;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    /**
     * Timer tick work, run on callbackExecutor. The position is read and processed under
     * positionLock, so a seek or event cannot change currentPos midway. positionLock is reentrant,
     * so the nested lock in updateTitleInfo is fine.
     */
    private void updatePositionFromPlayer() {
        try {
            synchronized (positionLock) {
                currentPos = audiblePlayer.getPosition();
                updateTitleInfo();
            }
        } catch (AudioException e) {
            LOG.error("updateTitleInfo: getPosition raised exception", e);
        }
    }

    /**
     * Fans out one position update: listeners, chapter change, a non-forced catalog update and,
     * for partly downloaded titles, a pause near the downloaded limit. The AVRCP update is queued
     * after positionLock is released; it runs on avrcpExecutor, which takes that lock again.
     */
    private void updateTitleInfo() {
        try {
            AudibleFileMetadata metadata = getMetadata();
            if (metadata == null) {
                return;
            }
            synchronized (positionLock) {
                notifyPlaybackPosChanged(currentPos);
                checkChapterChange();
                updateContentCatalog(false);
                if (!metadata.isComplete()) {
                    // Example: downloaded limit 120000 ms and position 118500 ms give 118500 +
                    // 2000 > 120000, so playback pauses and a buffered-limit metric is sent.
                    if (currentPos + POSITION_MARGIN_MS > metadata.getPosition()) {
                        LOG.info("updateTitleInfo: reached max available position " + metadata.getPosition()
                                + ". pausing playback");
                        pauseInternal();
                        metrics.reportPlaybackReachedMaxBufferedDuration();
                    }
                }
            }
            updateAvrcpPlaybackStateAsync();
        } catch (AudioException e) {
            LOG.error("updateTitleInfo: getPosition raised exception", e);
        }
    }

    /**
     * Starts playback. When asked, it first calls btService.nz(2), whose checked exceptions
     * propagate to the caller. Listeners' onPlaybackEnded fires in finally, whether that call
     * succeeds or not. On success it starts the position timer, records the last-played title and
     * forces a catalog update. The PLAYING state itself arrives later with the khp event.
     */
    private void playInternal2(boolean shouldEnsureBtConnection) throws AudioException, AudioException,
            NoConnectionException, BluetoothSwitchOffException, CommunicationException {
        try {
            if (shouldEnsureBtConnection) {
                btService.nz(2);
            }
        } finally {
            notifyBluetoothEnsureConnectionDone();
        }
        // Kept when already set, so the play-latency metric measures from the first of several
        // overlapping requests.
        if (playStartTime <= 0) {
            playStartTime = System.currentTimeMillis();
        }
        try {
            LOG.info("playInternal(" + shouldEnsureBtConnection + "): calling audiblePlayer.play()");
            audiblePlayer.iY();
        } catch (AudioException e) {
            LOG.error("play", e);
            // The state was set to BUFFERRING before this call, so on failure it is resynchronized
            // from the player. The assignment bypasses listener notification, and an unrecognized
            // player state stores null.
            final AudiblePlaybackState playbackState = getPlaybackStateFromPlayer();
            synchronized (playbackStateLock) {
                this.playbackState = playbackState;
            }
            throw e;
        }

        if (timer == null) {
            // javax.swing.Timer fires on the Swing event thread. Each tick hands the player
            // polling to callbackExecutor, so that thread never waits on the player and ticks are
            // processed in order.
            timer = new Timer(1000, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    callbackExecutor.execute(() -> {
                        updatePositionFromPlayer();
                    });
                }
            });
            timer.setRepeats(true);
        }
        if (!timer.isRunning()) {
            timer.start();
        }
        getExecutor("play:saveLastAudibleTitlePlayed").execute(() -> {
            preferencesService.setLastPlayedTitle(filePath, metrics);
        });

        updateContentCatalog(true);
    }

    /**
     * Starts playback as a user request, including the Bluetooth connection step.
     */
    @Override
    public void prepare() throws AudioException, AudioException, NoConnectionException,
            BluetoothSwitchOffException, CommunicationException {
        playFromUser(true);
    }

    /**
     * Does nothing while playing or buffering, so repeated play requests do not overlap. It sets
     * BUFFERRING with notification, then calls playInternal2(false), so the Bluetooth step done
     * here is not repeated.
     */
    private void playFromUser(boolean playFromUser) throws AudioException, AudioException,
            NoConnectionException, BluetoothSwitchOffException, CommunicationException {
        if (isPlayingOrBuffering()) {
            return;
        }
        try {
            if (playFromUser) {
                btService.nz(2);
            }
        } finally {
            notifyBluetoothEnsureConnectionDone();
        }
        LOG.info("play: set playbackstate to AudiblePlaybackState.BUFFERRING");
        setPlaybackState(AudiblePlaybackState.BUFFERRING);
        playInternal2(false);
    }

    /**
     * Sends the progress percentage to the catalog on a background thread. Unless forced, an
     * unchanged percentage is skipped: with lastCatalogPercent 42 and a new value 42, nothing is
     * sent. A forced call at 42 is sent. The busy flag is cleared in finally, so one failure does
     * not block later updates.
     */
    private void updateContentCatalog(boolean forceUpdate) {
        if (updatingCatalog.getAndSet(true)) {
            return;
        }
        getExecutor("updateContentCatalog").execute(() -> {
            try {
                String asin = getAsin();
                if (asin == null) {
                    return;
                }
                int currentPercent = computeProgressPercent();
                if (!forceUpdate && currentPercent == lastCatalogPercent) {
                    return;
                }
                lastCatalogPercent = currentPercent;
                catalogUtils.updateContentCatalog(filePath, asin, currentPercent, null);
            } catch (Exception e) {
                LOG.error("AudibleCatalogUtils.updateContentCatalog", e);
                metrics.reportPlayerUpdateCCatException(e.getMessage());
            } finally {
                updatingCatalog.set(false);
            }
        });
    }

    /**
     * An injected executor runs every task whatever its name. Otherwise each call returns a
     * wrapper that submits to the shared ThreadPool under the given name.
     */
    private Executor getExecutor(String name) {
        return executor != null ? executor : new Executor() {
            @Override
            public void execute(Runnable runnable) {
                ThreadPool.getInstance().submit(runnable, name);
            }
        };
    }

    /**
     * When the lookup differs from the stored index, it stores the new index, tells listeners and
     * queues an AVRCP metadata refresh, because the track number and duration sent there come from
     * the chapter.
     */
    private void checkChapterChange() {
        int chapterIndex = getJumpForwardSeconds();
        if (currentChapterIndex != chapterIndex) {
            currentChapterIndex = chapterIndex;
            notifyChapterChanged();
            updateAvrcpMetadataAsync();
        }
    }

    /**
     * Returns the index of the chapter holding currentPos. The scan runs from the last chapter
     * down to the first whose offset is at or before the position. With offsets 0, 60000 and
     * 120000 and position 90000, index 2 fails and index 1 is returned. No metadata, no chapters,
     * or a position before every offset gives 0.
     */
    @Override
    public int getJumpForwardSeconds() {
        AudibleFileMetadata m = getMetadata();
        if (m == null) {
            LOG.error("getCurrentChapterIndex: fileMetadata is null");
            return 0;
        }
        synchronized (positionLock) {
            if (m.getChapterCount() > 0) {
                for (int i = m.getChapterCount() - 1; i >= 0; i--) {
                    if (currentPos >= m.getChapter(i).getOffset()) {
                        return i;
                    }
                }
            }
            return 0;
        }
    }

    /**
     * Returns milliseconds left in the chapter at the stored currentChapterIndex, not a fresh
     * lookup. The last chapter counts to the title duration; others count to the next chapter's
     * offset. With next offset 120000 and position 90000 it returns 30000. No metadata returns 0.
     * No chapters or an index out of range throws IndexOutOfBoundsException.
     */
    @Override
    public int getDuration() throws IndexOutOfBoundsException {
        AudibleFileMetadata metadata = getMetadata();
        if (metadata == null) {
            LOG.error("getTimeLeftInCurrentChapter: fileMetadata is null");
            return 0;
        }
        synchronized (positionLock) {
            if (currentChapterIndex >= 0 && metadata.getChapterCount() > 0
                    && currentChapterIndex < metadata.getChapterCount()) {
                if (currentChapterIndex == metadata.getChapterCount() - 1) {
                    return metadata.getDuration() - currentPos;
                }
                return metadata.getChapter(currentChapterIndex + 1).getOffset() - currentPos;
            }
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Returns milliseconds elapsed in the chapter holding currentPos, with the same downward scan
     * as getJumpForwardSeconds. With chapter offset 60000 and position 90000 it returns 30000. No
     * metadata or no chapters gives 0. updateAvrcpPlaybackState sends this as the Bluetooth
     * position.
     */
    @Override
    public int getJumpBackSeconds() {
        AudibleFileMetadata metadata = getMetadata();
        if (metadata == null) {
            LOG.error("getPositionInCurrentChapter: fileMetadata is null");
            return 0;
        }
        synchronized (positionLock) {
            if (metadata.getChapterCount() > 0) {
                for (int i = metadata.getChapterCount() - 1; i >= 0; i--) {
                    if (currentPos >= metadata.getChapter(i).getOffset()) {
                        return currentPos - metadata.getChapter(i).getOffset();
                    }
                }
            }
            return 0;
        }
    }

    /**
     * Stops the timer but keeps it for reuse by the next play. clearState discards it.
     */
    private void stopTimer() {
        if (timer == null) {
            return;
        }
        if (timer.isRunning()) {
            timer.stop();
        }
    }

    /**
     * Builds a LOCAL_LPH record from the given position, the current date and finishedFlag, and
     * hands it to the annotations manager on the calling thread. An empty asin does nothing.
     * Exceptions are logged, not thrown, so callers on shutdown paths can continue.
     */
    private void saveOrUpdateLph(String asin, int pos, boolean forceUpdate, boolean sendTelemetry) {
        if (StringUtils.isNullOrEmpty(asin)) {
            return;
        }
        synchronized (lphLock) {
            try {
                AudibleLPH lph = new AudibleLPH(asin, pos, new Date(), finishedFlag, AnnotationType.LOCAL_LPH);
                getAnnotationsManager().saveLocalLph(lph, forceUpdate, sendTelemetry);
            } catch (Exception e) {
                LOG.warning(recordLphFailedMessage, new String[] { asin, String.valueOf(pos) }, "saveOrUpdateLPH", e);
            }
        }
    }

    /**
     * Reads asin and position now and defers only the write. Callers such as processReset can
     * clear state right after and still save the old title's position. The local currentPos
     * shadows the field.
     */
    private void savePosition2(boolean forceUpdate, boolean sendTelemetry) {
        String asin = null;
        int currentPos = 0;

        try {
            asin = getAsin();
            if (asin == null) {
                return;
            }
            currentPos = getPosition();
            savePositionAsync(asin, currentPos, forceUpdate, sendTelemetry);
        } catch (Exception e) {
            LOG.error("savePosition(" + sendTelemetry + ")", e);
        }
    }

    /**
     * The asin and position are captured before dispatch, so later seeks do not change what is
     * stored. If a save is already running, this request is dropped.
     */
    private void savePositionAsync(String asin, int pos, boolean forceUpdate, boolean sendTelemetry) {
        if (StringUtils.isNullOrEmpty(asin)) {
            return;
        }
        if (savingPosition.getAndSet(true)) {
            return;
        }
        getExecutor("savePosition").execute(() -> {
            try {
                saveOrUpdateLph(asin, pos, forceUpdate, sendTelemetry);
            } catch (Exception e) {
                LOG.error("saveOrUpdateLPH: uploadJournal - " + sendTelemetry + "; pos - " + pos, e);
            } finally {
                savingPosition.set(false);
            }
        });
    }

    /**
     * Marks BUFFERRING with notification and asks the player to pause. PAUSED is set later by the
     * khq event. On failure the state is resynchronized from the player and the timer keeps
     * running. The timer stops only after a successful pause call.
     */
    private void pauseInternal() throws AudioException {
        LOG.info("pauseInternal: set playbackstate to AudiblePlaybackState.BUFFERRING");
        setPlaybackState(AudiblePlaybackState.BUFFERRING);
        try {
            LOG.info("pauseInternal: calling audiblePlayer.pause()");
            audiblePlayer.pause();
        } catch (AudioException e) {
            LOG.error("pause", e);
            final AudiblePlaybackState playbackState = getPlaybackStateFromPlayer();
            synchronized (playbackStateLock) {
                this.playbackState = playbackState;
            }
            throw e;
        }
        stopTimer();
    }

    /**
     * Returns false and does nothing when already paused or buffering. With sendTelemetry true the
     * position is saved in the background and may be dropped if a save is running. With false it
     * is saved on the calling thread before returning, which reset relies on before clearing the
     * metadata.
     */
    private boolean pauseFromUser(boolean sendTelemetry) throws AudioException {
        if (isPausedOrBuffering()) {
            return false;
        }

        pauseStartTime = System.currentTimeMillis();
        pauseInternal();

        if (sendTelemetry) {
            // save user progress
            savePosition2(true, true);
        } else {
            // save user progress synchronously
            String asin = getAsin();
            if (asin != null) {
                saveOrUpdateLph(asin, getPosition(), true, true);
            }
        }
        getExecutor("pause:resetLastAudibleTitlePlayed").execute(() -> {
            preferencesService.clearLastPlayedTitle(metrics);
        });
        return true;
    }

    /**
     * The boolean result of pauseFromUser is discarded, so a pause while already paused or
     * buffering is silently ignored.
     */
    @Override
    public void pause() throws AudioException {
        pauseFromUser(true);
    }

    /**
     * Seeks to a position in milliseconds. It returns silently while buffering or with no
     * metadata. A target at or past the downloaded limit throws IndexOutOfBoundsException; a
     * negative target becomes 0; the current position is a no-op. With limit 300000, a request of
     * 300000 throws and -500 seeks to 0. From a paused state the position is saved, with andSave
     * as the force flag, and andPlay then starts playback.
     */
    @Override
    public void play(int positionInMilliseconds, boolean andPlay, boolean andSave, boolean sendTelemetry)
            throws IndexOutOfBoundsException, AudioException, AudioException,
            NoConnectionException, BluetoothSwitchOffException, CommunicationException {
        if (isBuffering2()) {
            return;
        }

        AudibleFileMetadata metadata = getMetadata();
        if (metadata == null) {
            LOG.error("seek: fileMetadata is null");
            return;
        }

        seekStartTime = System.currentTimeMillis();
        synchronized (positionLock) {
            // Checked again under the lock, because clearState on another thread may have removed
            // the title since the first check.
            if (getMetadata() == null) {
                return;
            }
            int maxBufferedPosition = metadata.getPosition();
            if (positionInMilliseconds >= maxBufferedPosition) {
                LOG.warning("seek: posMs - " + positionInMilliseconds + "; max buffered time - " + maxBufferedPosition);
                throw new IndexOutOfBoundsException();
            }
            if (positionInMilliseconds < 0) {
                positionInMilliseconds = 0;
            }

            if (currentPos == positionInMilliseconds) {
                return;
            }

            boolean isPlaying = isPlaying();

            notifySeekStart(isPlaying);
            LOG.info("seek: set playbackstate to AudiblePlaybackState.BUFFERRING");
            // The state is set to BUFFERRING without notification, so listeners see only
            // onPlayingChanged. The khs event later restores the state reported by the player.
            setPlaybackStateAndNotify(AudiblePlaybackState.BUFFERRING, false);
            try {
                LOG.info("seek: calling audiblePlayer.seek(" + positionInMilliseconds + "): play - " + andPlay
                        + "; isPlaying - " + isPlaying);
                audiblePlayer.pU(positionInMilliseconds);
                // The position is read back from the player instead of trusting the requested
                // value.
                currentPos = audiblePlayer.getPosition();
            } catch (AudioException e) {
                LOG.error("seek(" + positionInMilliseconds + ")", e);
                final AudiblePlaybackState playbackState = getPlaybackStateFromPlayer();
                synchronized (playbackStateLock) {
                    this.playbackState = playbackState;
                }
                throw e;
            }
            notifyPlaybackPosChanged(currentPos);
            checkChapterChange();
            // A seek during playback skips the save and play steps and only updates the catalog;
            // the timer keeps reporting positions.
            if (!isPlaying) {
                savePosition2(andSave, sendTelemetry);
                if (andPlay) {
                    playInternal2(true);
                    return;
                }
            }
            updateContentCatalog(false);
        }
    }

    /**
     * Moves the position back by the preferences' jump-back amount, not below 0. Position 45000
     * with jump-back 30000 targets 15000; position 20000 targets 0. The seek runs with andPlay
     * false, so no Bluetooth step runs and the three Bluetooth exceptions are only logged.
     */
    @Override
    public void jumpForward() throws IndexOutOfBoundsException, AudioException {
        int targetPosition = 0;
        int jumpBackMillis = preferencesService.getJumpBack(metrics);
        synchronized (positionLock) {
            if (currentPos > jumpBackMillis) {
                targetPosition = currentPos - jumpBackMillis;
            }
        }
        try {
            play(targetPosition, false, true, true);
        } catch (NoConnectionException e) {
            LOG.error("jumpBack: Should not happen", e);
        } catch (BluetoothSwitchOffException e) {
            LOG.error("jumpBack: Should not happen", e);
        } catch (CommunicationException e) {
            LOG.error("jumpBack: Should not happen", e);
        }
    }

    /**
     * Moves the position forward by the preferences' jump-forward amount. It does nothing when the
     * target would pass one second before the downloaded limit. With limit 600000, position 580000
     * and jump 30000, 610000 > 599000, so it returns. No metadata also returns. The seek does not
     * start playback.
     */
    @Override
    public void jumpBack() throws IndexOutOfBoundsException, AudioException {
        AudibleFileMetadata metadata = getMetadata();
        if (metadata == null) {
            LOG.error("jumpForward: fileMetadata is null");
            return;
        }
        int targetPosition = 0;
        int jumpForwardMillis = preferencesService.getJumpForward(metrics);
        synchronized (positionLock) {
            if (currentPos + jumpForwardMillis > metadata.getPosition() - TimeUnit.SECONDS.toMillis(1)) {
                return;
            }
            targetPosition = currentPos + jumpForwardMillis;
        }
        try {
            play(targetPosition, false, true, true);
        } catch (NoConnectionException e) {
            LOG.error("jumpForward: Should not happen", e);
        } catch (BluetoothSwitchOffException e) {
            LOG.error("jumpForward: Should not happen", e);
        } catch (CommunicationException e) {
            LOG.error("jumpForward: Should not happen", e);
        }
    }

    /**
     * Unregisters from Bluetooth, then, under positionLock, clears all title state and the
     * last-played title. When asked, it tells listeners the source is gone (null), and it drops
     * the download subscription. It does not close the player; reset and saveFileAndResetPlayer do
     * that.
     */
    private void resetPlayer(boolean fireEvent) {
        AudibleSdkUtil.logDebug(LOG, "reset(" + fireEvent + ")");

        unregisterBtListener();

        synchronized (positionLock) {
            clearState();
            preferencesService.clearLastPlayedTitle(metrics);

            if (fireEvent) {
                notifySourceChanged(null);
            }
            stopProgressiveDownload();
        }
    }

    /**
     * Returns to the state before any title was loaded. The timer is discarded so the next play
     * creates one. The state goes to UNINITIALIZED without listener notification. Metadata is
     * cleared last, under its own lock.
     */
    private void clearState() {
        synchronized (positionLock) {
            stopTimer();
            this.timer = null;
            this.filePath = null;
            this.currentPos = 0;
            this.currentChapterIndex = 0;
            this.finishedFlag = null;
            this.lastCatalogPercent = -1;
            this.playbackState = AudiblePlaybackState.UNINITIALIZED;
        }
        setFileMetadata(null);
    }

    /**
     * Unloads the title. A playing title is paused and its position saved synchronously first,
     * since metadata is cleared next. The AVRCP reset runs before close, while audioServiceOpened
     * is still true; that flag is cleared only by the later khn event. A failed close is logged
     * and counted.
     */
    @Override
    public void reset() {
        LOG.info("reset");

        if (isPlaying()) {
            try {
                if (!pauseFromUser(false)) {
                    // Fallback save when pauseFromUser reports that it did nothing because the
                    // state changed to paused or buffering in the meantime.
                    saveOrUpdateLph(getAsin(), getPosition(), true, true);
                }
            } catch (Exception e) {
                LOG.error("reset", e);
            }
        }

        // clear this title from player cache
        resetPlayer(true);
        resetAvrcpMetadataAndState();

        try {
            LOG.info("reset: calling audiblePlayer.close()");
            audiblePlayer.close();
        } catch (AudioException e) {
            LOG.error("reset: close", e);
            metrics.reportPlayerCloseAudioException();
        }
    }

    /**
     * Sends cleared AVRCP state and metadata only while the player has the title open. Otherwise
     * there is nothing shown to clear.
     */
    private void resetAvrcpMetadataAndState() {
        if (audioServiceOpened.get()) {
            LOG.info("resetAvrcpMetadataPlaybackStateAndPosition: resetting AVRCP metadata and state and position");
            resetAvrcpPlaybackState();
            resetAvrcpMetadata();
        } else {
            LOG.info("resetAvrcpMetadataPlaybackStateAndPosition: Audible title is not yet opened in audio service");
        }
    }

    /**
     * Returns true without a player call when the speed is unchanged (exact float comparison), and
     * false while buffering. Otherwise it marks BUFFERRING silently, calls audiblePlayer.s, and
     * only then stores the speed, tells listeners and persists it. The khx event later restores
     * the player's state without notification.
     */
    @Override
    public boolean setPlaybackSpeed(float narrationSpeed) throws AudioException {
        synchronized (positionLock) {
            if (this.narrationSpeed == narrationSpeed) {
                return true;
            }

            if (isBuffering2()) {
                return false;
            }

            LOG.info("setNarrationSpeed: speed - " + narrationSpeed);

            speedChangeStartTime = System.currentTimeMillis();
            setPlaybackStateAndNotify(AudiblePlaybackState.BUFFERRING, false);
            LOG.info("setNarrationSpeed: calling audiblePlayer.setPlaySpeed(" + narrationSpeed + ")");
            audiblePlayer.s(narrationSpeed);
            this.narrationSpeed = narrationSpeed;
            notifyNarrationSpeedChanged();

            preferencesService.setNarrationSpeed(narrationSpeed, metrics);
            return true;
        }
    }

    @Override
    public float getPlaybackSpeed() {
        synchronized (positionLock) {
            return narrationSpeed;
        }
    }

    private AudiblePlaybackState getPlaybackState() {
        synchronized (playbackStateLock) {
            return playbackState;
        }
    }

    /**
     * True while a play, pause, seek or speed change waits for its player event.
     */
    private boolean isBuffering2() {
        return getPlaybackState() == AudiblePlaybackState.BUFFERRING;
    }

    /**
     * BUFFERRING counts in both this check and isPausedOrBuffering, so play and pause requests are
     * ignored while any transition is pending.
     */
    private boolean isPlayingOrBuffering() {
        AudiblePlaybackState playbackState = getPlaybackState();
        return playbackState == AudiblePlaybackState.BUFFERRING || playbackState == AudiblePlaybackState.PLAYING;
    }

    private boolean isPausedOrBuffering() {
        AudiblePlaybackState playbackState = getPlaybackState();
        return playbackState == AudiblePlaybackState.BUFFERRING || playbackState == AudiblePlaybackState.PAUSED;
    }

    @Override
    public boolean isPlaying() {
        return getPlaybackState() == AudiblePlaybackState.PLAYING;
    }

    @Override
    public int getPosition() {
        synchronized (positionLock) {
            return currentPos;
        }
    }

    @Override
    public AudibleFileMetadata getMetadata() {
        synchronized (metadataLock) {
            return fileMetadata;
        }
    }

    /**
     * Duplicates, by equals, are ignored. Callbacks run while this same list lock is held, so a
     * listener that adds or removes listeners from inside a callback changes the list under an
     * active iteration.
     */
    @Override
    public void addPlayerListener(PlayerListener listener) {
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                return;
            }
            listeners.add(listener);
        }
    }

    @Override
    public void removePlayerListener(PlayerListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                return;
            }
            listeners.remove(listener);
        }
    }

    // ////////////////////////////////////////
    // Listener Notifications //
    // ////////////////////////////////////////

    /**
     * Tells registered listener that player position have changed
     */
    private void notifyPlaybackPosChanged(int pos) {
        // Each listener is called in turn under the listeners lock. An exception from one listener
        // is logged and the rest are still called.
        synchronized (listeners) {
            try {
                for (PlayerListener l : listeners) {
                    try {
                        l.onPositionChanged(pos);
                    } catch (Exception e) {
                        LOG.error("notifyPlaybackPosChanged: pos - " + pos, e);
                    }
                }
            } catch (Exception e) {
                LOG.error("notifyPlaybackPosChanged", e);
            }
        }
    }

    /**
     * Tells registered listener that play state have changed
     */
    private void notifyPlayStateChanged(AudiblePlaybackState playbackState) {
        // Receives the new state only when setPlaybackStateAndNotify saw an actual change.
        // processReset also calls it directly with PAUSED.
        synchronized (listeners) {
            for (PlayerListener l : listeners) {
                try {
                    l.onStateChanged(playbackState);
                } catch (Exception e) {
                    LOG.error("onPlayStateChanged: playbackState - " + playbackState, e);
                }
            }
        }
    }

    /**
     * Computes the chapter index again, instead of using the stored field, and passes it to each
     * listener's onBufferProgress.
     */
    private void notifyChapterChanged() {
        synchronized (listeners) {
            try {
                int currentChapterIndex = getJumpForwardSeconds();
                for (PlayerListener l : listeners) {
                    try {
                        l.onBufferProgress(currentChapterIndex);
                    } catch (Exception e) {
                        LOG.error("notifyChapterChanged: currentChapterIndex - " + currentChapterIndex, e);
                    }
                }
            } catch (Exception e) {
                LOG.error("notifyChapterChanged", e);
            }
        }
    }

    /**
     * Passes to onPlayingChanged whether playback was running when the seek began.
     */
    private void notifySeekStart(boolean isPlaying) {
        synchronized (listeners) {
            try {
                for (PlayerListener l : listeners) {
                    try {
                        l.onPlayingChanged(isPlaying);
                    } catch (Exception e) {
                        LOG.error("notifySeekStart: ", e);
                    }
                }
            } catch (Exception e) {
                LOG.error("notifySeekStart", e);
            }
        }
    }

    /**
     * Reads the metadata before taking the list lock and passes it to each listener's
     * onMetadataChanged once a complete title plays to its end.
     */
    private void notifyPlayedThroughTheEnd() {
        AudibleFileMetadata metadata = getMetadata();
        synchronized (listeners) {
            for (PlayerListener l : listeners) {
                try {
                    l.onMetadataChanged(metadata);
                } catch (Exception e) {
                    LOG.error("notifyPlayedThroughTheEnd", e);
                }
            }
        }
    }

    /**
     * Passes the speed read through getPlaybackSpeed to each listener's onSpeedChanged.
     */
    private void notifyNarrationSpeedChanged() {
        synchronized (listeners) {
            try {
                float speed = getPlaybackSpeed();
                for (PlayerListener l : listeners) {
                    try {
                        l.onSpeedChanged(speed);
                    } catch (Exception e) {
                        LOG.error("notifyNarrationSpeedChanged: narrationSpeed - " + speed, e);
                    }
                }
            } catch (Exception e) {
                LOG.error("notifyNarrationSpeedChanged", e);
            }
        }
    }

    /**
     * Passes the loaded metadata to onMetadataLoaded. A null argument tells listeners no title is
     * loaded or the remembered file is gone.
     */
    private void notifySourceChanged(AudibleFileMetadata metadata) {
        synchronized (listeners) {
            for (PlayerListener l : listeners) {
                try {
                    l.onMetadataLoaded(metadata);
                } catch (Exception e) {
                    LOG.error("notifySourceChanged", e);
                }
            }
        }
    }

    /**
     * Passes the error code taken from the player event, or -1 when it could not be read, to
     * onBufferingTimeChanged.
     */
    private void notifyPlaybackError(long errorCode) {
        synchronized (listeners) {
            try {
                for (PlayerListener l : listeners) {
                    try {
                        l.onBufferingTimeChanged(errorCode);
                    } catch (Exception e) {
                        LOG.error("notifyPlaybackError: errorCode - " + errorCode, e);
                    }
                }
            } catch (Exception e) {
                LOG.error("notifyPlaybackError", e);
            }
        }
    }

    /**
     * Calls onPlaybackStarted on each listener after refreshBtProperty pauses playback because the
     * Bluetooth connection was lost.
     */
    private void notifyBluetoothConnectionLost() {
        synchronized (listeners) {
            try {
                for (PlayerListener l : listeners) {
                    try {
                        l.onPlaybackStarted();
                    } catch (Exception e) {
                        LOG.error("notifyBluetoothConnectionLostWhenPlaying", e);
                    }
                }
            } catch (Exception e) {
                LOG.error("notifyBluetoothConnectionLostWhenPlaying", e);
            }
        }
    }

    /**
     * Calls onPlaybackEnded on each listener after the optional Bluetooth connection step in
     * playFromUser and playInternal2, whether that step succeeded or threw.
     */
    private void notifyBluetoothEnsureConnectionDone() {
        synchronized (listeners) {
            try {
                for (PlayerListener l : listeners) {
                    try {
                        l.onPlaybackEnded();
                    } catch (Exception e) {
                        LOG.error("onBluetoothEnsureConnectionDone", e);
                    }
                }
            } catch (Exception e) {
                LOG.error("notifyBluetoothEnsureConnectionDone", e);
            }

        }
    }

    /**
     * A title counts as selected only when path, metadata and asin are all present.
     */
    private boolean hasFileSelected() {
        return !StringUtils.isNullOrEmpty(filePath) && getMetadata() != null && !StringUtils.isNullOrEmpty(getAsin());
    }

    // ////////////////////////////////
    // User Store Listener //
    // ////////////////////////////////

    public void a(UserStoreEvent event) {
        // Storage events: hPb with state 0, or any hPd, reopens a title closed earlier. hPb with
        // state 2 saves and closes the current title. Other events and states are only logged.
        AudibleSdkUtil.logDebug(LOG, "onAvailabilityStateChange: " + event.bRi() + ":" + event.getState());
        if ((event.bRi() == UserStoreEvent.Event.hPb && event.getState() == 0)
                || event.bRi() == UserStoreEvent.Event.hPd) {
            reloadFileInPlayer("onAvailabilityStateChange", event.bRi().toString());
        } else if (event.bRi() == UserStoreEvent.Event.hPb && event.getState() == 2) {
            saveFileAndResetPlayer("onAvailabilityStateChange", event.bRi().toString());
        }
    }

    /**
     * Runs on a background thread and consumes pendingReloadFile once. A file that no longer
     * exists is counted and listeners get a null source. Otherwise the matching wake or mount
     * metric is sent and setFilePath reopens the file. resetPlayer cleared filePath earlier, so
     * setFilePath's same-path shortcut does not skip the reload.
     */
    private void reloadFileInPlayer(String callerName, String eventName) {
        getExecutor("reloadFileInPlayer").execute(() -> {
            if (!StringUtils.isNullOrEmpty(pendingReloadFile)) {
                String filePath = pendingReloadFile;
                pendingReloadFile = null;
                if (!new File(filePath).exists()) {
                    LOG.warning("reloadFileInPlayer: method - " + callerName + "; eventName - " + eventName
                            + "; File previously loaded in Audible player no longer exists");
                    metrics.reportPlayerFileNoLongerExists();
                    notifySourceChanged(null);
                } else {
                    // Power events pass their state string as the event name. Storage events pass
                    // the enum's toString, which is why hPb is compared by its string form.
                    if (eventName.equals("outOfShutdown")) {
                        metrics.reportPlayerDeviceOutOfShutdown();
                    } else if (eventName.equals("wakeupFromSuspend")) {
                        metrics.reportPlayerDeviceWakeupFromSuspend();
                    } else if (eventName.equals(UserStoreEvent.Event.hPb.toString())) {
                        metrics.reportPlayerDeviceMounted();
                    }
                    try {
                        setFilePath(filePath);
                        LOG.info("reloadFileInPlayer: method - " + callerName + "; eventName - " + eventName
                                + "; file was re-initialized in Audible player");
                    } catch (AudioException e) {
                        LOG.error("reloadFileInPlayer: init: method - " + callerName + "; eventName - " + eventName, e);
                    }
                }
            } else {
                LOG.info("reloadFileInPlayer: method - " + callerName + "; eventName - " + eventName
                        + "; no file was loaded in audio player");
            }
        });
    }

    /**
     * Closes the selected title for suspend, shutdown, restart or unmount, and remembers its path
     * for reloadFileInPlayer. The playing state is read once, for both the metric and the save
     * decision. A playing title is saved synchronously before pause(), so the position is stored
     * even if the pause fails. resetPlayer(false) then clears state without telling listeners.
     */
    private void saveFileAndResetPlayer(String callerName, String eventName) {
        if (hasFileSelected()) {
            pendingReloadFile = filePath;
            LOG.info("saveFileAndResetPlayer: method - " + callerName + "; eventName - " + eventName);
            boolean isPlaying = isPlaying();
            if (eventName.equals("suspending")) {
                if (isPlaying) {
                    metrics.reportPlayerDeviceSuspendingWhenPlaying();
                } else {
                    metrics.reportPlayerDeviceSuspendingWhenPaused();
                }
            } else if (eventName.equals("userShutdown")) {
                if (isPlaying) {
                    metrics.reportPlayerDeviceUserShutdownWhenPlaying();
                } else {
                    metrics.reportPlayerDeviceUserShutdownWhenPaused();
                }
            } else if (eventName.equals("aboutToRestart")) {
                if (isPlaying) {
                    metrics.reportPlayerDeviceAboutToRestartWhenPlaying();
                } else {
                    metrics.reportPlayerDeviceAboutToRestartWhenPaused();
                }
            } else if (eventName.equals(UserStoreEvent.Event.hPb.toString())) {
                if (isPlaying) {
                    metrics.reportPlayerStateAboutToUnmountWhenPlaying();
                } else {
                    metrics.reportPlayerStateAboutToUnmountWhenPaused();
                }
            }
            if (isPlaying) {
                try {
                    saveOrUpdateLph(getAsin(), getPosition(), true, true);
                } catch (Exception e) {
                    LOG.error("saveFileAndResetPlayer.saveOrUpdateLPH", e);
                }
                try {
                    pause();
                    LOG.info("saveFileAndResetPlayer: method - " + callerName + "; eventName - " + eventName
                            + "; pause playback");
                } catch (AudioException e) {
                    LOG.error(callerName + ": pause: " + eventName, e);
                }
            }

            try {
                audiblePlayer.close();
                LOG.info("saveFileAndResetPlayer: method - " + callerName + "; eventName - " + eventName
                        + "; closed audio player");
            } catch (AudioException e) {
                LOG.error(callerName + ": close: " + eventName, e);
                metrics.reportPlayerCloseAudioException();
            }
            resetPlayer(false);
            LOG.info("saveFileAndResetPlayer: method - " + callerName + "; eventName - " + eventName
                    + "; reset Audible player");
        } else {
            LOG.info("saveFileAndResetPlayer: eventName - " + eventName + "; no title is selected in player");
        }

    }

    // ///////////////////////////////////////////
    // Power Management State Listener //
    // ///////////////////////////////////////////

    public void a(PowerManagementStateEvent event) {
        // Suspend, user shutdown and restart save and close the title. Leaving shutdown or waking
        // from suspend reopens it. Other state strings are ignored.
        LOG.info("OnPowerManagementStateChange: " + event.bQQ());
        String stateChangeString = event.bQQ();
        if (stateChangeString.equals("suspending")) {
            saveFileAndResetPlayer("OnPowerManagementStateChange", event.bQQ());
        } else if (stateChangeString.equals("outOfShutdown") || stateChangeString.equals("wakeupFromSuspend")) {
            reloadFileInPlayer("OnPowerManagementStateChange", event.bQQ());
        } else if (stateChangeString.equals("userShutdown") || stateChangeString.equals("aboutToRestart")) {
            saveFileAndResetPlayer("OnPowerManagementStateChange", event.bQQ());
        }
    }

    // //////////////////////////////////////////
    // Playable Listener for AudiblePlayer //
    // //////////////////////////////////////////

    private void setPlaybackState(AudiblePlaybackState playbackState) {
        // Used for user-started transitions, where listeners should hear about BUFFERRING at once.
        setPlaybackStateAndNotify(playbackState, true);
    }

    /**
     * Stores the state only when it differs from the current one and notifies only in that case,
     * so a repeated state never reaches listeners twice. Listeners are called after the lock is
     * released, so they can query the state from their callback.
     */
    private void setPlaybackStateAndNotify(AudiblePlaybackState playbackState, boolean notify) {
        synchronized (playbackStateLock) {
            if (playbackState != this.playbackState) {
                this.playbackState = playbackState;
                LOG.info("setPlaybackState: playbackState - " + playbackState + "; notify - " + notify);
            } else {
                notify = false;
            }

        }
        if (notify) {
            notifyPlayStateChanged(playbackState);
        }
    }

    /**
     * Maps the four player states it knows to playback states. Any other value, or an exception
     * while querying, returns null; b() treats null as a signal to stop handling the event.
     */
    private AudiblePlaybackState getPlaybackStateFromPlayer() {
        Player.State playerState = null;
        try {
            playerState = audiblePlayer.cEF();
        } catch (Exception e) {
            LOG.error("getPlaybackStateFromPlayerState", e);
        }
        AudiblePlaybackState playbackState = null;
        if (playerState == Player.State.khC) {
            playbackState = AudiblePlaybackState.PLAYING;
        } else if (playerState == Player.State.khB) {
            playbackState = AudiblePlaybackState.PAUSED;
        } else if (playerState == Player.State.khA) {
            playbackState = AudiblePlaybackState.INITIALIZED;
        } else if (playerState == Player.State.khz) {
            playbackState = AudiblePlaybackState.UNINITIALIZED;
        }
        return playbackState;
    }

    /**
     * Handles a player reset event (khw). Listeners are told PAUSED if playback was running. The
     * position is captured for saving before clearState wipes it, and the same path is then loaded
     * again through setFilePath. If reopening fails, filePath stays null and the title must be
     * selected again.
     */
    private void processReset() {
        metrics.reportPlayerResetEvent();
        // Save off the filePath..
        String tempFilePath = filePath;
        LOG.error("processReset: filePath " + tempFilePath);

        // Find playbackstate.
        boolean shouldNotify = false;
        if (isPlaying()) {
            shouldNotify = true;
        }
        if (shouldNotify) {
            notifyPlayStateChanged(AudiblePlaybackState.PAUSED);
        }

        // Save last known position
        if (!StringUtils.isNullOrEmpty(tempFilePath)) {
            savePosition2(true, true);
        }
        clearState();
        try {
            if (!StringUtils.isNullOrEmpty(tempFilePath)) {
                setFilePath(tempFilePath);
            }
        } catch (AudioException e) {
            LOG.error("re-init after reset", e);
            filePath = null;
        }
    }

    /**
     * Prefers the errorCode entry in the event's JSON data and otherwise falls back to
     * event.cEB(). Any exception while reading, including a value that is not a Long, leaves the
     * result at -1.
     */
    private long getErrorCode(PlayableEvent event) {
        long errorCode = -1;

        try {
            JSONObject eventData = event.cED();

            if (eventData.containsKey(ERROR_CODE_KEY)) {
                errorCode = (Long) eventData.get(ERROR_CODE_KEY);
            } else {
                errorCode = event.cEB();
            }
        } catch (Exception e) {
            LOG.error("getErrorCode: playback error. event data " + event.cEB(), e);
        }
        return errorCode;
    }

    private void reportPlaybackError(long errorCode) {
        notifyPlaybackError(errorCode);
        String asin = getAsin();
        metrics.reportPlaybackError(asin, errorCode);
    }

    /**
     * A title that is not fully downloaded ends at its downloaded limit, not at its real end, so
     * only a metric is sent and the position is kept. A complete title is parked at 0 with
     * finishedFlag true. updateTitleInfo then reports 100 percent to the catalog, and the LPH is
     * force-saved with the marker before listeners are told.
     */
    private void processCompleteEvent() {
        LOG.info("processCompleteEvent: end of playback");
        AudibleFileMetadata metadata = getMetadata();
        if (metadata == null) {
            LOG.error("processCompleteEvent: fileMetadata is null");
            return;
        }
        if (!metadata.isComplete()) {
            LOG.info("processCompleteEvent: title is not fully downloaded. Buffered duration - "
                    + metadata.getPosition() + "; file duration - " + metadata.getDuration());
            metrics.reportPlayCompletedReachedMaxBufferedDuration();
            return;
        }
        currentPos = 0;
        finishedFlag = new Boolean(true);
        updateTitleInfo();
        savePosition2(true, true);
        notifyPlayedThroughTheEnd();
        String asin = getAsin();
        metrics.reportPlayedThroughTheEnd(asin);
    }

    public void b(PlayableEvent event) {
        // Maps each player event to a playback state, timing metric or follow-up action. Events
        // arriving with no metadata loaded are dropped before any state change. The state is
        // applied under positionLock, and the AVRCP status is refreshed afterwards.
        PlayableEvent.EventType eventType = event.cEA();
        LOG.info("onStateChange: eventType - " + eventType);
        AudiblePlaybackState playbackState = null;
        boolean shouldNotify = true;
        long delta = 0;
        AudibleFileMetadata metadata = getMetadata();
        if (metadata == null) {
            LOG.error("onStateChange: eventType - " + eventType + ". fileMetadata is null");
            return;
        }

        // Open event: marks the title open, applies the stored speed, seeks to the restored
        // position, reports open latency, and queues AVRCP metadata, which could not be sent
        // before the open.
        if (eventType == PlayableEvent.EventType.khm) {
            playbackState = AudiblePlaybackState.INITIALIZED;
            audioServiceOpened.set(true);
            try {
                LOG.info("onStateChange (open): setting initial narration speed " + narrationSpeed);
                audiblePlayer.s(narrationSpeed);
            } catch (AudioException e) {
                LOG.error("onStateChange (open): this.narrationSpeed - " + narrationSpeed, e);
            }

            try {
                long maxPosition = metadata.getPosition();
                // A restored position past the downloaded limit is not sent to the player: with
                // position 400000 and limit 300000 only a log entry is written. A failed seek
                // resets currentPos to 0, to match where the player stays.
                if (currentPos > maxPosition) {
                    LOG.info("onStateChange (open): initial playback pos " + currentPos
                            + " exceeds max buffered time " + maxPosition);
                } else {
                    LOG.info("onStateChange (open): setting initial playback pos " + currentPos);
                    audiblePlayer.pU(currentPos);
                }
            } catch (AudioException e) {
                LOG.error("onStateChange (open): this.currentPos - " + currentPos, e);
                currentPos = 0;
            }

            if (openStartTime > 0) {
                delta = System.currentTimeMillis() - openStartTime;
            }
            openStartTime = 0;
            metrics.reportFileOpened(openedAfterLoad, delta);
            openedAfterLoad = false;
            updateAvrcpMetadataAsync();
        } else if (eventType == PlayableEvent.EventType.khp) {
            playbackState = AudiblePlaybackState.PLAYING;

            if (playStartTime > 0) {
                delta = System.currentTimeMillis() - playStartTime;
            }
            playStartTime = 0;
            metrics.reportPlaying(getAsin(), getFileId(), delta);
        } else if (eventType == PlayableEvent.EventType.khq) {
            playbackState = AudiblePlaybackState.PAUSED;

            if (pauseStartTime > 0) {
                delta = System.currentTimeMillis() - pauseStartTime;
            }
            pauseStartTime = 0;
            metrics.reportPaused(getAsin(), getFileId(), delta);
        } else if (eventType == PlayableEvent.EventType.khr) {
            playbackState = AudiblePlaybackState.PAUSED;
            openedAfterLoad = false;
            metrics.reportPlayerStopEvent();
        } else if (eventType == PlayableEvent.EventType.kht) {
            playbackState = AudiblePlaybackState.PAUSED;
        } else if (eventType == PlayableEvent.EventType.khv) {
            playbackState = AudiblePlaybackState.ERROR;
        } else if (eventType == PlayableEvent.EventType.khn) {
            playbackState = null;
            audioServiceOpened.set(false);
            metrics.reportPlayerCloseEvent();
        } else if (eventType == PlayableEvent.EventType.khs) {
            playbackState = getPlaybackStateFromPlayer();
            shouldNotify = (playbackState != this.playbackState);
            if (seekStartTime > 0) {
                delta = System.currentTimeMillis() - seekStartTime;
            }
            seekStartTime = 0;
            metrics.reportSeekCompleted(getAsin(), getFileId(), delta);
        } else if (eventType == PlayableEvent.EventType.khx) {
            playbackState = getPlaybackStateFromPlayer();
            shouldNotify = false;
            if (speedChangeStartTime > 0) {
                delta = System.currentTimeMillis() - speedChangeStartTime;
            }
            speedChangeStartTime = 0;
            metrics.reportNarrationSpeedSet(getAsin(), getFileId(), narrationSpeed, delta);
        } else if (eventType == PlayableEvent.EventType.khw) {
            playbackState = getPlaybackStateFromPlayer();
            shouldNotify = false;
        } else {
            playbackState = getPlaybackStateFromPlayer();
        }
        // Stops here for the close event and for player states getPlaybackStateFromPlayer could
        // not map, so the stored state is left unchanged.
        if (playbackState == null) {
            return;
        }

        long errorCode = -1;
        // Error code 12 is handled as continued playback: the state becomes PLAYING, no error
        // reaches listeners, and the rest of the method is skipped.
        if (playbackState == AudiblePlaybackState.ERROR) {
            errorCode = getErrorCode(event);
            if (errorCode == ALREADY_IN_PROGRESS_ERROR_CODE) {
                // ignore AUD_SERVICE_ERR_PLAYBACK_IS_ALREADY_IN_PROGRESS
                LOG.warning(
                        "onStateChange: PlayableEvent.EventType.ERROR, error code - AUD_SERVICE_ERR_PLAYBACK_IS_ALREADY_IN_PROGRESS. Ignoring");
                setPlaybackStateAndNotify(AudiblePlaybackState.PLAYING, shouldNotify);
                updateAvrcpPlaybackStateAsync();
                metrics.reportPlayerAlreadyPlayingError();
                return;
            }
        }

        // Position polling stops whenever playback is not running, and also on a player reset,
        // whose reported state may still be PLAYING.
        if (playbackState == AudiblePlaybackState.PAUSED || playbackState == AudiblePlaybackState.ERROR
                || eventType == PlayableEvent.EventType.khw) {
            stopTimer();
        }

        // The state change and its follow-up run under positionLock, so a timer tick cannot read
        // the position while completion or reset rewrites it.
        synchronized (positionLock) {
            setPlaybackStateAndNotify(playbackState, shouldNotify);
            if (eventType == PlayableEvent.EventType.kht) {
                processCompleteEvent();
            } else if (eventType == PlayableEvent.EventType.khv) {
                reportPlaybackError(errorCode);
            } else if (eventType == PlayableEvent.EventType.khw) {
                processReset();
            }
        }
        updateAvrcpPlaybackStateAsync();
    }

    @Override
    public void onEvent(NotificationEvent event) {
        // Only download progress for the loaded title matters. Events for other files, other event
        // types, or arriving with no title or metadata are ignored.
        if (StringUtils.isNullOrEmpty(filePath) || event == null || event.getType() != EventType.PROGRESSIVE_DOWNLOAD) {
            return;
        }
        AudibleFileMetadata metadata = getMetadata();
        if (metadata == null) {
            return;
        }
        ProgressiveFileDownloadEvent dEvent = (ProgressiveFileDownloadEvent) event.getData();
        if (!filePath.equals(dEvent.getFilePath())) {
            return;
        }
        // Raises the title's downloaded limit to the reported downloaded bytes value. Seeks, jumps
        // and updateTitleInfo compare positions against this limit.
        metadata.setPosition((int) dEvent.getDownloadedBytes());
    }

    // ////////////////////////////
    // Bluetooth Support //
    // ////////////////////////////
    private BTService getBtService() {
        // Fetched on first use when not injected. An unavailable service throws RuntimeException
        // to the caller; registerBtListener catches it, while isBtAvailable does not.
        if (btService == null) {
            btService = (BTService) getService(BTService.class);
            if (btService == null) {
                LOG.error("Cannot get BTService");
                throw new RuntimeException("Cannot get BTService");
            }
        }
        return btService;
    }

    /**
     * Registers at most once. A failure is logged and leaves the flag false, so the next
     * setFilePath tries again.
     */
    private void registerBtListener() {
        if (btListenerRegistered.get()) {
            return;
        }
        try {
            getBtService().a(this);
            btListenerRegistered.set(true);
        } catch (Exception e) {
            LOG.error("Failed to remove BT listener", e);
        }

    }

    /**
     * Clears the flag only when removal succeeds, so a failed removal is tried again on the next
     * reset.
     */
    private void unregisterBtListener() {
        if (!btListenerRegistered.get()) {
            return;
        }
        try {
            getBtService().b(this);
            btListenerRegistered.set(false);
        } catch (Exception e) {
            LOG.error("Failed to remove BT listener", e);
        }
    }

    /**
     * An exception while reading the active connection counts as no connection. An exception from
     * isBtAvailable propagates to the caller.
     */
    @Override
    public boolean isBuffering() {
        // true only when Bluetooth is available and has an active connection with an address
        if (!isBtAvailable()) {
            return false;
        }

        String address = null;
        try {
            BluetoothConnection connection = getBtService().bPK();
            if (connection != null) {
                address = connection.lE();
            }
        } catch (Exception e) {
            LOG.error("BTService.getActiveConnection", e);
        }
        return !StringUtils.isNullOrEmpty(address);
    }

    /**
     * Muting only changes how Bluetooth commands and reconnections are handled; it makes no call
     * to the player.
     */
    @Override
    public void setMuted(boolean muted) {
        playbackEnabled.set(!muted);
    }

    boolean isBtAvailable() {
        return getBtService().bPH();
    }

    /**
     * Runs on every Bluetooth state change. When connected it pushes current metadata and state,
     * unless muted. Otherwise, a title that is playing or buffering is paused and listeners hear
     * of the lost connection. pause() does nothing when buffering, and the AVRCP status is cleared
     * in both disconnected cases.
     */
    private void refreshBtProperty() {
        if (isBuffering()) {
            if (playbackEnabled.get()) {
                updateAvrcpMetadataAsync();
                updateAvrcpPlaybackStateAsync();
            }
            return;
        }

        if (isPlayingOrBuffering()) {
            LOG.info("refreshBtProperty: BT connection lost when playing or buffering");
            try {
                pause();
            } catch (AudioException e) {
                LOG.error("refreshBtProperty: pause", e);
            }
            notifyBluetoothConnectionLost();
        } else {
            LOG.info("refreshBtProperty: BT connection lost when not playing or buffering");
        }
        resetAvrcpMetadataAndState();
    }

    /**
     * Loaded on first use when not injected. ResourceBundle.getBundle throws
     * MissingResourceException if the bundle is absent, which propagates out of
     * updateAvrcpMetadata.
     */
    private ResourceBundle getResourceBundle() {
        if (resourceBundle != null) {
            return resourceBundle;
        }
        resourceBundle = ResourceBundle.getBundle("com.amazon.audible.sdk.player.resources.AudiblePlayerServiceResources");
        return resourceBundle;
    }

    /**
     * avrcpExecutor is single-threaded in the default constructor, so Bluetooth updates are sent
     * in the order they were queued and off the caller's thread.
     */
    private void updateAvrcpPlaybackStateAsync() {
        avrcpExecutor.execute(() -> {
            updateAvrcpPlaybackState();
        });
    }

    /**
     * Sends the play or pause status and the position within the current chapter. It needs
     * metadata and an open title and is skipped otherwise. Locks are taken in the order
     * positionLock, then avrcpLock; the reset methods take only avrcpLock, so no other order is
     * used here. Bluetooth failures are logged and counted with the title's asin and format.
     */
    private void updateAvrcpPlaybackState() {
        if (getMetadata() == null) {
            LOG.warning("updateAvrcpPlaybackStateAndPosition: this.fileMetadata is null");
            return;
        }
        if (!audioServiceOpened.get()) {
            LOG.warning("updateAvrcpPlaybackStateAndPosition: this.audioServiceOpened is false");
            return;
        }
        synchronized (positionLock) {
            synchronized (avrcpLock) {
                int playbackState = (isPlaying()) ? 3 : AVRCP_STATE_PAUSED;
                int posInChapter = getJumpBackSeconds();
                BluetoothPlaybackData data = new BluetoothPlaybackData(playbackState, posInChapter);
                AudibleSdkUtil.logDebug(LOG, "updatePlaybackState: playbackState - " + playbackState
                        + "; posInChapter - " + posInChapter);
                try {
                    getBtService().a(data);
                } catch (CommunicationException e) {
                    LOG.error("updateAvrcpPlaybackStateAndPosition: updatePlaybackState: playbackState - "
                            + playbackState + "; posInChapter - " + posInChapter, e);
                    metrics.reportAvrcpUpdatePlaybackStateCommunicationException(fileMetadata.getAsin(),
                            fileMetadata.getFormatName());
                } catch (BluetoothSwitchOffException e) {
                    LOG.error("updateAvrcpPlaybackStateAndPosition: updatePlaybackState: playbackState - "
                            + playbackState + "; posInChapter - " + posInChapter, e);
                    metrics.reportAvrcpUpdatePlaybackStateBluetoothSwitchOffException(fileMetadata.getAsin(),
                            fileMetadata.getFormatName());
                } catch (NoConnectionException e) {
                    LOG.error("updateAvrcpPlaybackStateAndPosition: updatePlaybackState: playbackState - "
                            + playbackState + "; posInChapter - " + posInChapter, e);
                    metrics.reportAvrcpUpdatePlaybackStateNoConnectionException(fileMetadata.getAsin(),
                            fileMetadata.getFormatName());
                }
            }
        }
    }

    /**
     * Sends a paused status with position 0, without any title checks, so it also works while no
     * metadata is loaded.
     */
    private void resetAvrcpPlaybackState() {
        BluetoothPlaybackData data = new BluetoothPlaybackData(AVRCP_STATE_PAUSED, 0);
        LOG.info("resetAvrcpPlaybackStateAndPosition");
        try {
            synchronized (avrcpLock) {
                getBtService().a(data);
            }
        } catch (CommunicationException e) {
            LOG.error("resetAvrcpPlaybackStateAndPosition", e);
        } catch (BluetoothSwitchOffException e) {
            LOG.error("resetAvrcpPlaybackStateAndPosition", e);
        } catch (NoConnectionException e) {
            LOG.error("resetAvrcpPlaybackStateAndPosition", e);
        }
    }

    /**
     * Returns the length of the chapter at the stored index. No metadata returns 0. No chapters or
     * an index out of range throws IndexOutOfBoundsException, which makes updateAvrcpMetadata give
     * up on that update.
     */
    private int getCurrentChapterDuration() throws IndexOutOfBoundsException {
        AudibleFileMetadata metadata = getMetadata();
        if (metadata == null) {
            LOG.error("getCurrentChapterDuration: fileMetadata is null");
            return 0;
        }
        synchronized (positionLock) {
            if (currentChapterIndex >= 0 && metadata.getChapterCount() > 0
                    && currentChapterIndex < metadata.getChapterCount()) {
                return metadata.getChapter(currentChapterIndex).getDuration();
            }
            throw new IndexOutOfBoundsException();
        }
    }

    private void updateAvrcpMetadataAsync() {
        avrcpExecutor.execute(() -> {
            updateAvrcpMetadata();
        });
    }

    /**
     * Sends title, author, track count, 1-based track number and chapter length over Bluetooth,
     * under the same locks and in the same order as updateAvrcpPlaybackState. The title comes from
     * the bundle's avrcp.title.format pattern filled with the title text and the track number. A
     * null or empty author is sent as an empty string.
     */
    private void updateAvrcpMetadata() {
        if (getMetadata() == null) {
            LOG.warning("updateAvrcpMetadata: this.fileMetadata is null");
            return;
        }
        if (!audioServiceOpened.get()) {
            LOG.warning("updateAvrcpMetadata: this.audioServiceOpened is false");
            return;
        }
        synchronized (positionLock) {
            synchronized (avrcpLock) {
                // Chapter index 2 becomes track 3. MessageFormat formats the number with the
                // locale's grouping, so track 1234 may appear as 1,234 in the title.
                int chapterIndex = getJumpForwardSeconds() + 1;
                String title = MessageFormat.format(getResourceBundle().getString("avrcp.title.format"),
                        fileMetadata.getTitle(), chapterIndex);
                String author = (StringUtils.isNullOrEmpty(fileMetadata.getAuthor()) ? ""
                        : fileMetadata.getAuthor());
                int duration = 0;
                try {
                    duration = getCurrentChapterDuration();
                } catch (Exception e) {
                    LOG.error("updateAvrcpMetadata: getCurrentChapterDuration", e);
                    return;
                }
                int trackCount = fileMetadata.getChapterCount();

                BluetoothMetaData data = new BluetoothMetaData(title, author, title, trackCount, chapterIndex,
                        PLAYER_NAME, duration);
                try {
                    getBtService().a(data);
                } catch (CommunicationException e) {
                    LOG.error("updateAvrcpMetadata: title - " + title + "; author - " + author + "; trackCount - "
                            + trackCount + "; chapterIndex - " + chapterIndex + "; chapterDuration - " + duration, e);
                    metrics.reportAvrcpUpdateMetadataCommunicationException(fileMetadata.getAsin(),
                            fileMetadata.getFormatName());
                } catch (BluetoothSwitchOffException e) {
                    LOG.error("updateAvrcpMetadata: title - " + title + "; author - " + author + "; trackCount - "
                            + trackCount + "; chapterIndex - " + chapterIndex + "; chapterDuration - " + duration, e);
                    metrics.reportAvrcpUpdateMetadataBluetoothSwitchOffException(fileMetadata.getAsin(),
                            fileMetadata.getFormatName());
                } catch (NoConnectionException e) {
                    LOG.error("updateAvrcpMetadata: title - " + title + "; author - " + author + "; trackCount - "
                            + trackCount + "; chapterIndex - " + chapterIndex + "; chapterDuration - " + duration, e);
                    metrics.reportAvrcpUpdateMetadataNoConnectionException(fileMetadata.getAsin(),
                            fileMetadata.getFormatName());
                }
            }
        }
    }

    /**
     * Clears the Bluetooth display with empty strings, zero counts, AVRCP_CHAPTER_NONE and zero
     * duration.
     */
    private void resetAvrcpMetadata() {
        BluetoothMetaData data = new BluetoothMetaData("", "", "", 0, AVRCP_CHAPTER_NONE, "", 0);
        try {
            synchronized (avrcpLock) {
                getBtService().a(data);
            }
        } catch (CommunicationException e) {
            LOG.error("resetAvrcpMetadata", e);
        } catch (BluetoothSwitchOffException e) {
            LOG.error("resetAvrcpMetadata", e);
        } catch (NoConnectionException e) {
            LOG.error("resetAvrcpMetadata", e);
        }
    }

    /**
     * Stop is handled as a pause; the metric records whether playback was running.
     */
    private void processStopAvrcp() {
        try {
            if (isPlaying()) {
                pause();
                metrics.reportAvrcpStopWhilePlayingSuccess();
            } else {
                metrics.reportAvrcpStopWhilePausedSuccess();
            }
        } catch (AudioException e) {
            LOG.error("onAvrcpCommand: AvrcpCommand.STOP", e);
            metrics.reportAvrcpStopAudioException(e.getErrorCode());
        }
    }

    /**
     * Next track moves forward by the jump-forward amount through jumpBack(). It does not change
     * chapter. Exceptions are sorted into audio, index and other metrics, each reported only while
     * metadata remains loaded.
     */
    private void processNextTrackAvrcp() {
        try {
            jumpBack();
            metrics.reportAvrcpNextTrackSuccess();
        } catch (AudioException e) {
            LOG.error("onAvrcpCommand: AvrcpCommand.FASTFWD", e);
            if (getMetadata() != null) {
                metrics.reportAvrcpFastForwardAudioException(getAsin(), getFileId(), e.getMessage());
            }
        } catch (IndexOutOfBoundsException e) {
            LOG.error("onAvrcpCommand: AvrcpCommand.FASTFWD", e);
            if (getMetadata() != null) {
                metrics.reportAvrcpFastForwardIndexOutOfBoundsException(getAsin(), getFileId());
            }
        } catch (Exception e) {
            LOG.error("onAvrcpCommand: AvrcpCommand.FASTFWD", e);
            if (getMetadata() != null) {
                metrics.reportAvrcpFastForwardException(getAsin(), getFileId(), e.getMessage());
            }
        }
    }

    /**
     * Previous track moves backward by the jump-back amount through jumpForward(), with the same
     * error metrics as processRewindAvrcp.
     */
    private void processPrevTrackAvrcp() {
        try {
            jumpForward();
            metrics.reportAvrcpPreviousTrackSuccess();
        } catch (AudioException e) {
            LOG.error("onAvrcpCommand: AvrcpCommand.REWIND", e);
            if (getMetadata() != null) {
                metrics.reportAvrcpRewindAudioException(getAsin(), getFileId(), e.getMessage());
            }
        } catch (IndexOutOfBoundsException e) {
            LOG.error("onAvrcpCommand: AvrcpCommand.REWIND", e);
            if (getMetadata() != null) {
                metrics.reportAvrcpRewindIndexOutOfBoundsException(getAsin(), getFileId());
            }
        } catch (Exception e) {
            LOG.error("onAvrcpCommand: AvrcpCommand.REWIND", e);
            if (getMetadata() != null) {
                metrics.reportAvrcpRewindException(getAsin(), getFileId(), e.getMessage());
            }
        }
    }

    /**
     * Same jump as the next-track command, reported under the fast-forward success metric.
     */
    private void processFastForwardAvrcp() {
        try {
            jumpBack();
            metrics.reportAvrcpFastForwardSuccess();
        } catch (AudioException e) {
            LOG.error("onAvrcpCommand: AvrcpCommand.FASTFWD", e);
            if (getMetadata() != null) {
                metrics.reportAvrcpFastForwardAudioException(getAsin(), getFileId(), e.getMessage());
            }
        } catch (IndexOutOfBoundsException e) {
            LOG.error("onAvrcpCommand: AvrcpCommand.FASTFWD", e);
            if (getMetadata() != null) {
                metrics.reportAvrcpFastForwardIndexOutOfBoundsException(getAsin(), getFileId());
            }
        } catch (Exception e) {
            LOG.error("onAvrcpCommand: AvrcpCommand.FASTFWD", e);
            if (getMetadata() != null) {
                metrics.reportAvrcpFastForwardException(getAsin(), getFileId(), e.getMessage());
            }
        }
    }

    /**
     * Same jump as the previous-track command, reported under the rewind success metric.
     */
    private void processRewindAvrcp() {
        try {
            jumpForward();
            metrics.reportAvrcpRewindSuccess();
        } catch (AudioException e) {
            LOG.error("onAvrcpCommand: AvrcpCommand.REWIND", e);
            if (getMetadata() != null) {
                metrics.reportAvrcpRewindAudioException(getAsin(), getFileId(), e.getMessage());
            }
        } catch (IndexOutOfBoundsException e) {
            LOG.error("onAvrcpCommand: AvrcpCommand.REWIND", e);
            if (getMetadata() != null) {
                metrics.reportAvrcpRewindIndexOutOfBoundsException(getAsin(), getFileId());
            }
        } catch (Exception e) {
            LOG.error("onAvrcpCommand: AvrcpCommand.REWIND", e);
            if (getMetadata() != null) {
                metrics.reportAvrcpRewindException(getAsin(), getFileId(), e.getMessage());
            }
        }
    }

    /**
     * Pause runs only while PLAYING. A pause during buffering or while paused is counted as
     * already paused.
     */
    private void processPauseAvrcp() {
        LOG.info("processPauseAvrcp");
        try {
            if (isPlaying()) {
                pause();
                metrics.reportAvrcpPauseSuccess();
            } else {
                LOG.warning("processPauseAvrcp: not playing");
                metrics.reportAvrcpPauseAlreadyPaused();
            }
        } catch (AudioException e) {
            LOG.error("onAvrcpCommand: AvrcpCommand.PAUSE", e);
            if (getMetadata() != null) {
                metrics.reportAvrcpPauseAudioException(getAsin(), getFileId(), e.getMessage());
            }
        }
    }

    /**
     * Calls playFromUser(false), so btService.nz is skipped for commands that arrive over
     * Bluetooth. Failures are logged and counted while metadata remains loaded.
     */
    private void processPlayAvrcp() {
        LOG.info("processPlayAvrcp");
        try {
            if (!isPlaying()) {
                playFromUser(false);
                metrics.reportAvrcpPlaySuccess();
            } else {
                LOG.warning("processPlayAvrcp: already playing");
                metrics.reportAvrcpPlayAlreadyPlaying();
            }
        } catch (AudioException e) {
            LOG.error("onAvrcpCommand: AvrcpCommand.PLAY", e);
            if (getMetadata() != null) {
                metrics.reportAvrcpPlayAudioException(getAsin(), getFileId(), e.getMessage());
            }
        } catch (NoConnectionException e) {
            LOG.error("onAvrcpCommand: AvrcpCommand.PLAY", e);
            if (getMetadata() != null) {
                metrics.reportAvrcpPauseAudioException(getAsin(), getFileId(), e.getMessage());
            }
        } catch (BluetoothSwitchOffException e) {
            LOG.error("onAvrcpCommand: AvrcpCommand.PLAY", e);
            if (getMetadata() != null) {
                metrics.reportAvrcpPlayBluetoothSwitchOffException(getAsin(), getFileId());
            }
        } catch (CommunicationException e) {
            LOG.error("onAvrcpCommand: AvrcpCommand.PLAY", e);
            if (getMetadata() != null) {
                metrics.reportAvrcpPlayCommunicationException(getAsin(), getFileId());
            }
        }
    }

    public void a(BluetoothListener.AvrcpCommand command) {
        // Null commands and all commands while muted are dropped. Handlers run on the thread that
        // delivered the command.
        if (command == null) {
            LOG.warning("onAvrcpCommand: command is null");
            return;
        }
        LOG.info("onAvrcpCommand:command - " + command);
        if (!playbackEnabled.get()) {
            LOG.warning("onAvrcpCommand: Audible playback is disabled");
            return;
        }
        // PLAY is tested in its own if, but it matches none of the branches that follow, so each
        // command runs one handler at most; unlisted commands run none.
        if (command == BluetoothListener.AvrcpCommand.PLAY) {
            processPlayAvrcp();
        }
        if (command == BluetoothListener.AvrcpCommand.PAUSE) {
            processPauseAvrcp();
        } else if (command == BluetoothListener.AvrcpCommand.STOP) {
            processStopAvrcp();
        } else if (command == BluetoothListener.AvrcpCommand.NEXTTRACK) {
            processNextTrackAvrcp();
        } else if (command == BluetoothListener.AvrcpCommand.PREVTRACK) {
            processPrevTrackAvrcp();
        } else if (command == BluetoothListener.AvrcpCommand.FASTFWD) {
            processFastForwardAvrcp();
        } else if (command == BluetoothListener.AvrcpCommand.REWIND) {
            processRewindAvrcp();
        }
    }

    public void a(BluetoothListener.BluetoothState state) {
        // Any state value leads to the same check of the current connection in refreshBtProperty.
        refreshBtProperty();
    }

    /**
     * Null when no title is loaded. Callers rely on this to skip LPH saves and catalog updates.
     */
    private String getAsin() {
        AudibleFileMetadata metadata = getMetadata();
        return metadata == null ? null : metadata.getAsin();
    }

    /**
     * Uses the metadata's format name as the file identifier passed to playback metrics, and
     * returns null with no title loaded.
     */
    private String getFileId() {
        AudibleFileMetadata metadata = getMetadata();
        return metadata == null ? null : metadata.getFormatName();
    }
}
