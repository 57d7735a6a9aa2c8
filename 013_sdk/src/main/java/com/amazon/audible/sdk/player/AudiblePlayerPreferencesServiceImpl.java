/*
 * Persists per-profile audio player preferences (narration speed, last played title, jump back and
 * jump forward intervals) as small text files in a local directory, each named after the active
 * household profile id. Every path helper asks the HouseholdService for that id, so the service is
 * only usable once the field is set, either by dependenciesSatisfied or by the package
 * constructor. Narration speed and jump saves run on an executor and return before writing, while
 * reads and last-title changes run on the caller's thread. Failures are logged and reported to the
 * optional metrics object rather than thrown, apart from the missing-dependency case.
 */
package com.amazon.audible.sdk.player;

import com.amazon.audible.sdk.metrics.AudioServiceMetrics;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.ebook.util.thread.ThreadPool;
import com.amazon.kindle.profile.household.HouseholdService;
import com.amazon.kindle.restricted.runtime.Framework;
import com.amazon.kindle.util.osgi.AbstractSimpleService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Optional;
import java.util.concurrent.Executor;

/**
 * An implementation of {@link AudiblePlayerPreferencesService}.
 */
public class AudiblePlayerPreferencesServiceImpl extends AbstractSimpleService
                                                 implements AudiblePlayerPreferencesService {


    private static final Log LOG = Log.getLogger(AudiblePlayerPreferencesServiceImpl.class
                                                  .getSimpleName());

    /**
     * Logged when HouseholdService cannot be obtained; its single field is filled with the service
     * name.
     */
    private static final LogMessage SERVICE_NOT_LOADED_MESSAGE =
            new LogMessage("ServiceNotLoaded", new String[] { "serviceName" });

    private static final LogMessage PREFERENCES_SERVICE_MESSAGE =
                new LogMessage("AudiblePlayerPreferencesService", new String[] { "AudiblePlayerPreferencesService" });

    // Jump back / forward values are cached after the first read so the
    // preference files are only read once.

    private int jumpBackCache = -1;
    /**
     * A value of -1 marks "not loaded"; the getters treat any value of zero or below as a miss and
     * reread the file, so a stored 0 is reread on every call.
     */
    private int jumpForwardCache = -1;
    /**
     * Each setting has its own lock so a slow file operation on one does not block the others;
     * lastPlayedLock serializes write, delete and read of the last-title file, while narration
     * speed uses no lock.
     */
    private final Object lastPlayedLock = new Object();
    private final Object jumpBackLock = new Object();
    private final Object jumpForwardLock = new Object();
    /**
     * Null when built by the public constructor, which makes executorFor fall back to the shared
     * ThreadPool; the package constructor can supply one, for example a direct executor so saves
     * run synchronously.
     */
    private Executor executor;
    private HouseholdService householdService;

    /**
     * Constructor.
     */
    public AudiblePlayerPreferencesServiceImpl() {
    }

    /**
     * Sets both collaborators directly without going through dependenciesSatisfied, so a non-null
     * householdService must be passed or every path helper fails.
     */
    AudiblePlayerPreferencesServiceImpl(Executor executor,
                                        HouseholdService householdService) {
        this.executor = executor;
        this.householdService = householdService;
    }

    @Override
    protected Class[] getDependencies() {
        return new Class[] { HouseholdService.class };
    }

    @Override
    protected void dependenciesSatisfied() {
        LOG.logDebug(PREFERENCES_SERVICE_MESSAGE, new String[] { "Dependencies satisfied" }, null);
        // Looked up from the framework rather than received as a parameter, and it replaces any
        // value given through the package constructor.
        HouseholdService householdService = (HouseholdService) Framework.getService(HouseholdService.class);
        if (householdService == null) {
            LOG.warning(SERVICE_NOT_LOADED_MESSAGE,
                  new String[] { "HouseholdService" },
                  "couldNotGetHouseholdService");
            // Throwing here stops before registerAs, so the service is never published without a
            // profile source.
            throw new RuntimeException("Cannot get HouseholdService");
        }

        this.householdService = householdService;

        // Registration comes last, after householdService is stored, so callers reaching the
        // service can always build paths.
        registerAs(AudiblePlayerPreferencesService.class);
    }

    private Executor executorFor(String schedulerName) {
        // schedulerName only labels the ThreadPool task and is ignored when an executor was
        // injected.
        return this.executor != null
               ? executor
               : (Runnable r) -> ThreadPool.getInstance().execute(r, schedulerName);
    }

    public void setNarrationSpeed(final float speed,
                                  AudioServiceMetrics player) {
        // The method returns before the file is written, so an immediate getNarrationSpeed can
        // still see the old value; the path is resolved inside the task, using whichever profile
        // is active when it runs.
        executorFor("setNarrationSpeed").execute(() -> {
            try {
                String narrationSpeedPath =
                        getNarrationSpeedPath();
                // Stored as text from Float.toString, e.g. 1.25f becomes "1.25", which
                // Float.parseFloat in readNarrationSpeed turns back into the same float.
                final byte[] persistData = Float.valueOf(speed).toString().getBytes();
                Files.write(Paths.get(narrationSpeedPath), persistData);
            } catch (IOException e) {
                LOG.error("Failed to save narration speed to preference file", e);
                if (player != null) {
                    player.reportPlayerSaveNarrationSpeedException(e.getMessage());
                }
            }
        });
    }

    @Override
    public float getNarrationSpeed(AudioServiceMetrics player) {
        float result = DEFAULT_NARRATION_SPEED;
        try {
            Optional<Float> readSpeed =
                    readNarrationSpeed(Paths.get(getNarrationSpeedPath()), player);
            // The shared legacy file is consulted only when the per-profile file is missing or
            // unreadable, since readNarrationSpeed returns empty in both cases.
            if (!readSpeed.isPresent()) {
                // See if the legacy preference file exists and read it.
                readSpeed = readNarrationSpeed(Paths.get(getLegacyNarrationSpeedPath()), player);
            }

            // If neither file yields a value, e.g. both missing, the default speed is returned.
            result = readSpeed.orElse(DEFAULT_NARRATION_SPEED);
        } catch (Exception e) {
            LOG.error("Unknown exception when fetching narration speed", e);
            if (player != null) {
                player.reportPlayerGetNarrationSpeedException(e.getMessage());
            }
        }
        return result;
    }

    /**
     * Returns empty for a missing file and for any read or parse error, after logging and
     * reporting to player; e.g. content "1.5" gives 1.5f, while "fast" throws
     * NumberFormatException and gives empty.
     */
    private Optional<Float> readNarrationSpeed(final Path filePath,
                                               AudioServiceMetrics player) {
        try {
            if (!Files.exists(filePath)) {
                return Optional.empty();
            }

            final byte[] persistData = Files.readAllBytes(filePath);
            if (persistData == null) {
                LOG.error("Failed to read narrastion speed from preference file");
                return Optional.empty();
            }

            return Optional.of(Float.parseFloat(new String(persistData)));
        } catch (NumberFormatException e) {
            LOG.error("Failed to parse narration speed value read from preference file", e);
            if (player != null) {
                player.reportPlayerGetNarrationSpeedException(e.getMessage());
            }
        } catch (IOException e) {
            LOG.error("Failed to read narration speed from preference file", e);
            if (player != null) {
                player.reportPlayerGetNarrationSpeedException(e.getMessage());
            }
        } catch (Exception e) {
            LOG.error("Generic exception when reading and parsing narration speed from preference file", e);
            if (player != null) {
                player.reportPlayerGetNarrationSpeedException(e.getMessage());
            }
        }
        return Optional.empty();
    }

    /**
     * {@inheritDoc}.
     */
    public void setLastPlayedTitle(final String asin,
                                   AudioServiceMetrics player) {
        // Runs synchronously on the caller's thread, unlike the narration speed and jump saves.
        try {
            synchronized (lastPlayedLock) {
                // A null or empty asin deletes the file, the same effect as clearLastPlayedTitle,
                // so getLastPlayedTitle then returns null.
                if (StringUtils.isNullOrEmpty(asin)) {
                    Files.deleteIfExists(Paths.get(getLastPlayedTitlePath()));
                } else {
                    Files.write(Paths.get(getLastPlayedTitlePath()), asin.getBytes());
                }
            }
        } catch (IOException e) {
            LOG.error("Exception when trying to write to file " + asin, e);
            if (player != null) {
                player.reportPlayerSaveLastPlayedTitleException(e.getMessage());
            }
        }
    }

    /**
     * {@inheritDoc}.
     */
    public void clearLastPlayedTitle(final AudioServiceMetrics player) {
        try {
            synchronized (lastPlayedLock) {
                Files.deleteIfExists(Paths.get(getLastPlayedTitlePath()));
            }
        } catch (IOException e) {
            LOG.error("Exception when trying to delete last played preference file", e);
            if (player != null) {
                player.reportPlayerResetLastPlayedTitleException(e.getMessage());
            }
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public String getLastPlayedTitle(final AudioServiceMetrics player) {
        String lastPlayedTitle = null;
        try {
            synchronized (lastPlayedLock) {
                // The variable holds the path, not the title, so the error log names the file; if
                // the path lookup itself throws, the log shows null.
                lastPlayedTitle = getLastPlayedTitlePath();
                if (!Files.exists(Paths.get(lastPlayedTitle))) {
                    return null;
                }
                final byte[] persistData = Files.readAllBytes(Paths.get(lastPlayedTitle));
                if (persistData == null) {
                    return null;
                }
                // Bytes are decoded with the platform default charset, matching asin.getBytes() in
                // setLastPlayedTitle.
                return new String(persistData);
            }
        } catch (Exception e) {
            LOG.error("Exception when trying to read from file " + lastPlayedTitle, e);
            if (player != null) {
                player.reportPlayerGetLastPlayedTitleException(e.getMessage());
            }
        }
        return null;
    }

    /**
     * Stores a book jump back time into a preference file.
     *
     * @param jBack  the jump back time in milliseconds.
     * @param player player metrics
     */
    public void saveJumpBack(final int jBack,
                             AudioServiceMetrics player) {
        // Write and cache update both happen under jumpBackLock on the executor thread, and the
        // cache changes only after the write succeeds, so after a failed write getJumpBack keeps
        // returning the previous value.
        executorFor("saveJumpBack").execute(() -> {
            synchronized (jumpBackLock) {
                try {
                    String jumpBackPath =
                            getJumpBackPath();
                    final byte[] persistData = Integer.valueOf(jBack).toString().getBytes();
                    Files.write(Paths.get(jumpBackPath), persistData);
                    jumpBackCache = jBack;
                } catch (IOException e) {
                    LOG.error("Failed to save jump back preference to the file", e);
                    if (player != null) {
                        player.reportPlayerSaveJumpBackException(e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Retrieves a book jump back value from the jump back file.
     *
     * @param playerMetrics player metrics
     * @return int jump back time in milliseconds.
     */
    @Override
    public int getJumpBack(AudioServiceMetrics playerMetrics) {
        synchronized (jumpBackLock) {
            // Any positive cached value skips file access; e.g. after saving 30000, later calls
            // return 30000 without I/O.
            if (jumpBackCache > 0) {
                return jumpBackCache;
            }

            try {
                if (!Files.exists(Paths.get(getJumpBackPath()))) {
                    jumpBackCache = DEFAULT_JUMP_BACK_MS;
                } else {

                    final byte[] persistData = Files
                            .readAllBytes(Paths.get(getJumpBackPath()));
                    if (persistData == null) {
                        jumpBackCache = DEFAULT_JUMP_BACK_MS;
                    } else {
                        // The whole file content is parsed, e.g. "15000" gives 15000; any trailing
                        // newline or space makes parseInt throw and the catch falls back to the
                        // default.
                        jumpBackCache = Integer.parseInt(new String(persistData));
                    }
                }
            } catch (Exception e) {
                LOG.error("getJumpBack", e);
                // The default is cached too, so a corrupt file is not reread until a save replaces
                // the cache.
                jumpBackCache = DEFAULT_JUMP_BACK_MS;
                if (playerMetrics != null) {
                    playerMetrics.reportPlayerGetJumpBackException(e.getMessage());
                }
            }

            return jumpBackCache;
        }
    }

    /**
     * Stores book jump forward time into a preference file.
     *
     * @param jForward the jump forward time in milliseconds.
     * @param player   player metrics
     */
    public void saveJumpForward(final int jForward,
                                AudioServiceMetrics player) {
        // Same pattern as saveJumpBack: write and cache update under jumpForwardLock, cache
        // changed only after a successful write.
        executorFor("saveJumpForward").execute(() -> {
            synchronized (jumpForwardLock) {
                try {
                    String jumpForwardPath =
                            getJumpForwardPath();
                    final byte[] persistData = Integer.valueOf(jForward).toString().getBytes();
                    Files.write(Paths.get(jumpForwardPath), persistData);
                    jumpForwardCache = jForward;
                } catch (IOException e) {
                    LOG.error("Failed to save jump forward preference to the file", e);
                    if (player != null) {
                        player.reportPlayerSaveJumpForwardException(e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Retrieves a jump forward time value from the jump forward preference file.
     *
     * @param playerMetrics player metrics
     * @return int jump forward time in milliseconds.
     */
    @Override
    public int getJumpForward(AudioServiceMetrics playerMetrics) {
        synchronized (jumpForwardLock) {
            // Any positive cached value skips file access, mirroring getJumpBack.
            if (jumpForwardCache > 0) {
                return jumpForwardCache;
            }
        try {
            if (!Files.exists(Paths.get(getJumpForwardPath()))) {
                jumpForwardCache = DEFAULT_JUMP_FORWARD_MS;
            } else {
                final byte[] persistData =
                        Files.readAllBytes(Paths.get(getJumpForwardPath()));
                if (persistData == null) {
                    jumpForwardCache = DEFAULT_JUMP_FORWARD_MS;
                } else {
                    jumpForwardCache = Integer.parseInt(new String(persistData));
                }
            }
        } catch (Exception e) {
            LOG.error("getJumpForward", e);
            jumpForwardCache = DEFAULT_JUMP_FORWARD_MS;
            if (playerMetrics != null) {
                playerMetrics.reportPlayerGetJumpForwardException(e.getMessage());
            }
        }
        
        // Returned inside the lock, so the value matches what this call or a completed save
        // stored.
        return jumpForwardCache;
        }
    }

    /* package */ String getPreferenceDir() {
        // All preference files live directly under this directory.
        return AudibleSdkUtil.getLocalVarDirectory();
    }

    /* Package */ String getNarrationSpeedPath() {
        // MessageFormat replaces {0} with the active profile id, e.g. directory /var/local and
        // profile abc give "/var/local/abc.narrationspeed"; the id is fetched on every call, so
        // paths follow profile switches.
        return MessageFormat.format(
                getPreferenceDir() + "/{0}.narrationspeed",
                householdService.getActiveProfileId());
    }

    /* Package */ String getLegacyNarrationSpeedPath() {
        // The pattern has no {0}, so the profile id argument is unused and every profile resolves
        // to this one file.
        return MessageFormat.format(
                getPreferenceDir() + "/narrationspeed",
                householdService.getActiveProfileId());
    }

    /* Package */ String getLastPlayedTitlePath() {
        // Per-profile file holding the last played title's asin as plain text.
        return MessageFormat.format(
                getPreferenceDir() + "/{0}.last_audible_title_played",
                householdService.getActiveProfileId());
    }

    /* Package */ String getJumpBackPath() {
        // Per-profile file holding the jump back interval as decimal text.
        return MessageFormat.format(
                getPreferenceDir() + "/{0}.jump_back",
                householdService.getActiveProfileId());
    }

    /* Package */ String getJumpForwardPath() {
        // Per-profile file holding the jump forward interval as decimal text.
        return MessageFormat.format(
                getPreferenceDir() + "/{0}.jump_forward",
                householdService.getActiveProfileId());
    }
}
