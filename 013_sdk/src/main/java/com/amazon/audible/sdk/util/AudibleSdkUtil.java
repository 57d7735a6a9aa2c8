/*
 * Static helpers for the Audible SDK, grouped around connectivity checks, file and number parsing,
 * debug-gated logging, and the LPH position of titles identified by ASIN. Position writes go to
 * the AudibleAudioPlayer obtained from Framework when that player holds the title; otherwise they
 * are saved to AudibleAnnotationsRepository as a local LPH. Position reads load both the local and
 * remote LPH and pick one by date. Removing a title stops the player first, then clears its LPHs
 * and bookmarks on the ThreadPool. The class keeps no mutable state; its fields are constants
 * fixed at class load.
 */
package com.amazon.audible.sdk.util;

import com.amazon.audible.sdk.annotations.domain.AnnotationType;
import com.amazon.audible.sdk.annotations.domain.AudibleLPH;
import com.amazon.audible.sdk.annotations.repository.impl.AudibleAnnotationsRepository;
import com.amazon.audible.sdk.player.AudibleAudioPlayer;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.ebook.util.text.DateUtils;
import com.amazon.ebook.util.thread.ThreadPool;
import com.amazon.kindle.content.catalog.readstate.ContentReadStateService;
import com.amazon.kindle.device.BluetoothSwitchOffException;
import com.amazon.kindle.device.CommunicationException;
import com.amazon.kindle.device.NoConnectionException;
import com.amazon.kindle.media.AudioException;
import com.amazon.kindle.net.Wireless;
import com.amazon.kindle.restricted.net.transfer.TransferStatus;
import com.amazon.kindle.restricted.runtime.Framework;
import com.amazon.kindle.util.devicecontrols.DevicePolicyUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import javax.swing.SwingUtilities;

/**
 * Audible Sdk utils
 */
public final class AudibleSdkUtil {

    private static final Log LOG = Log.getLogger(AudibleSdkUtil.class.getName());

    /**
     * Directory paths are read from system properties once, at class load, so later property
     * changes do not affect them; when a property is absent its built-in default path is used.
     */
    private static final String AUDIBLE_DIR_PATH = System.getProperty("audible.dir", "/mnt/us/audible");

    private static final String LOCAL_VAR_DIR_PATH = System.getProperty("audible.localVarDir", "/var/local");

    private static final String ETAG_HEADER = "ETag";
    private static final String DEFAULT_VERSION = "1";

    /**
     * Returns true only when a non-null wireless reports connected and its connection type is 1 or
     * 2; any other type yields false, even while connected.
     */
    public static boolean isNetworkConnected(Wireless wireless) {
        boolean result = false;
        if (wireless != null && wireless.isConnected()) {
            int connectionType = wireless.getConnectionType();
            if (connectionType == 2 || connectionType == 1) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Narrower than isNetworkConnected: only connection type 2 counts, so a type 1 connection
     * returns false here but true there.
     */
    public static boolean isWifiConnected(Wireless wireless) {
        boolean result = false;
        if (wireless != null && wireless.isConnected()) {
            int connectionType = wireless.getConnectionType();
            if (connectionType == 2) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Utility method to check if the file is empty or not. This method reads the first line of the file and checks if it
     * is null or not.
     * NOTE: Might cause OOM if the file size is huge
     * 
     * @param filePath (including file name)
     * @return true if file is empty, false otherwise
     * @throws IOException if the file cannot be read
     */
    public static boolean isFileEmpty(String filePath) throws IOException {
        // The reader is opened before the try, so a missing or unreadable file throws straight out
        // of the method and there is nothing to close.
        BufferedReader br = new BufferedReader(new FileReader(filePath));
        boolean isEmpty = false;

        try {
            // Only the first line is read: a zero-byte file gives null and counts as empty, while
            // a file holding just a newline yields "" and counts as not empty.
            isEmpty = br.readLine() == null;
        } finally {
            br.close();
        }

        return isEmpty;
    }
    
    /**
     * Returns true only when the ContentReadStateService is registered and reports the MAR UI
     * enabled; a missing service is logged and treated as disabled.
     */
    public static boolean isMarUiEnabled() {
        ContentReadStateService contentReadStateService = Framework.getService(ContentReadStateService.class);
        if (contentReadStateService != null) {
            final boolean enabled = contentReadStateService.isMarUiEnabled();
            if (!enabled) {
                LOG.info("MAR UI is disabled");
                return false;
            }
        }
        else {
            LOG.info("ContentReadStateService is null");
            return false;
        }

        return true;
    }
    
    
    public static long parseLongOrDefault(String line, long defaultValue) {
        // Parses string to long or default. 
        if (line == null) {
            // Null and any text Long.parseLong rejects, such as "12a" or " 5", both return
            // defaultValue; "-7" parses to -7.
            return defaultValue;
        }
        try {
             return Long.parseLong(line);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
    
    public static String getAudibleDirectory() {
        return AUDIBLE_DIR_PATH;
    }
    
    public static String getLocalVarDirectory() {
        return LOCAL_VAR_DIR_PATH;
    }

    /**
     * @return the folder where downloaded sidecar (annotations) files are kept until they are parsed
     */
    public static String getSidecarDirectory() {
        // Sidecar files share the Audible directory, so this returns the same value as
        // getAudibleDirectory.
        return AUDIBLE_DIR_PATH;
    }

    public static void logDebug(Log log, String msg) {
        if (Log.isDebugEnabled()) {
            log.debug(msg);
        }
    }

    public static void logInfo(Log log, LogMessage msg, String[] params, String pii) {
        // Logs at info level, but only while debug logging is enabled, so these messages are
        // dropped in normal runs.
        if (Log.isDebugEnabled()) {
            log.info(msg, params, pii);
        }
    }

    public static int toClampedInt(Long longValue) {
        // Values above Integer.MAX_VALUE are clamped with a warning, e.g. 3000000000 becomes
        // 2147483647; values in range pass through unchanged.
        if (longValue > Integer.MAX_VALUE) {
            LOG.warning("Value overflow, truncating " + longValue);
            return Integer.MAX_VALUE;
        }

        return longValue.intValue();
    }

    public static String getEtag(TransferStatus ts) {
        // Returns the ETag header's string form, or null when the status, its header map or the
        // header itself is absent.
        if (ts != null && ts.getHeaders() != null && ts.getHeaders().containsKey(ETAG_HEADER)) {
            return ts.getHeaders().get(ETAG_HEADER).toString();
        }
        return null;
    }
    
    public static String getDefaultVersion() {
    	return DEFAULT_VERSION;
    }
    
    public static void stopPlayerForAsin(String asin, AudibleAudioPlayer player) {
        if (player == null) {
            return;
        }
        // Acts only if the player currently holds the given ASIN; a missing player or metadata, a
        // null ASIN or a different title leaves the player untouched.
        if (player.getMetadata() == null || asin == null || !asin.equals(player.getMetadata().getAsin())) {
            return;
        }

        // Pausing is attempted only while playing, and a pause failure is only logged, so reset
        // still runs in every matching case.
        if (player.isPlaying()) {
            try {
                player.pause();
            } catch (AudioException e) {
                LOG.error("removeItemFromPlayer", e);
            }
        }

        player.reset();
    }
    
    public static void removeItemAndAnnotationsAsync(final String asin, final Runnable callback) {
        // The player is stopped on the calling thread before the background work is queued, so
        // playback of the title ends before its annotations are deleted.
        stopPlayerForAsinFromService(asin);

        // Each deletion (local LPH, remote LPH, bookmarks) has its own try, so a failure in one
        // does not skip the others, and the callback runs after all three attempts whatever their
        // outcome.
        ThreadPool.getInstance().execute(() -> {
            try {
                if (AudibleAnnotationsRepository.getInstance().getLph(asin, AnnotationType.LOCAL_LPH) != null) {
                    AudibleAnnotationsRepository.getInstance().deleteLph(asin, AnnotationType.LOCAL_LPH);
                }
            } catch (Exception e) {
                LOG.error("Failed to delete local lph", e);
            }

            try {
                if (AudibleAnnotationsRepository.getInstance().getLph(asin, AnnotationType.REMOTE_LPH) != null) {
                    AudibleAnnotationsRepository.getInstance().deleteLph(asin, AnnotationType.REMOTE_LPH);
                }
            } catch (Exception e) {
                LOG.error("Failed to delete remote lph", e);
            }

            try {
                AudibleAnnotationsRepository.getInstance().deleteBookmarks(asin);
            } catch (Exception e) {
                LOG.error("Failed to delete all bookmarks", e);
            }

            callback.run();
        }, "removeItemFromPlayerAndRemoveAllAnnotationsAsync");
    }
    
    public static void stopPlayerForAsinFromService(String asin) {
        AudibleAudioPlayer player = Framework.getService(AudibleAudioPlayer.class);
        stopPlayerForAsin(asin, player);
    }
    
    public static void updateLocalLph(AudibleAudioPlayer audioPlayer, String asin, final long lph, final boolean isTabletMovedToHomeView, final boolean fromSync) {
        // An empty or null ASIN throws IllegalArgumentException. When the given player holds this
        // ASIN, the position is applied by seeking the player and nothing is saved here; otherwise
        // a new local LPH stamped with the current time is stored in the repository.
        if (StringUtils.isNullOrEmpty(asin)) {
            LOG.error("updateLocalLph: asin is null");
            throw new IllegalArgumentException("asin cannot be null");
        }

        if (audioPlayer != null) {
            if (audioPlayer.getMetadata() != null && asin.equals(audioPlayer.getMetadata().getAsin())) {

                try {
                    // The long position is cast to int for the player. Each listed failure is only
                    // logged, after which the method still returns without saving a local LPH.
                    audioPlayer.play((int) lph, false, isTabletMovedToHomeView, fromSync);
                } catch (IndexOutOfBoundsException e) {
                    LOG.error("updateLocalLph", e);
                } catch (AudioException e) {
                    LOG.error("updateLocalLph", e);
                } catch (NoConnectionException e) {
                    LOG.error("updateLocalLph", e);
                } catch (BluetoothSwitchOffException e) {
                    LOG.error("updateLocalLph", e);
                } catch (CommunicationException e) {
                    LOG.error("updateLocalLph", e);
                }

                AudibleSdkUtil.logDebug(LOG, "Title " + asin + " selected in audio player. Using player seek method to seek to the position " + lph);
                return;
            }
        }

        AudibleLPH localLPH = new AudibleLPH(asin, lph, new Date(), AnnotationType.LOCAL_LPH);
        AudibleAnnotationsRepository.getInstance().saveLph(localLPH);
    }

    public static void updateLocalLphFromService(String asin, final long lph, final boolean isTabletMovedToHomeView, final boolean fromSync) {
        AudibleAudioPlayer service = Framework.getService(AudibleAudioPlayer.class);
        updateLocalLph(service, asin, lph, isTabletMovedToHomeView, fromSync);
    }
    
    public static int calculatePercent(long progress, long total) {
        // Example traces: a total of 0 or less gives 0; progress 250 of 1000 gives 25; progress 1
        // of 500 computes 0 but is raised to 1, so nonzero progress never shows as 0.
        if (total <= 0) {
            return 0;
        } else {
            int perc = (int) (progress * 100 / total);
            if (progress > 0 && perc == 0) {
                // any progress above zero shows as at least 1 percent
                perc = 1;
            }
            return perc;
        }
    }

    public static long getCurrentThreadId() {
        return Thread.currentThread().getId();
    }
    
    public static String getCurrentThreadName() {
        return Thread.currentThread().getName();
    }

    public static boolean isOnEventDispatchThread() {
        return SwingUtilities.isEventDispatchThread();
    }

    public static long getLphPosition(String asin) {
        // Loads both the local and remote LPH for the ASIN and leaves the choice between them to
        // resolveStartPosition.
        AudibleAnnotationsRepository audibleAnnotationsRepository = AudibleAnnotationsRepository.getInstance();
        AudibleLPH local = audibleAnnotationsRepository.getLph(asin, AnnotationType.LOCAL_LPH);
        AudibleLPH remote = audibleAnnotationsRepository.getLph(asin, AnnotationType.REMOTE_LPH);

        return resolveStartPosition(asin, local, remote);
    }

    public static long resolveStartPosition(String asin, AudibleLPH local, AudibleLPH remote) {
        // Choice rules: with neither LPH the result is 0, and with only one LPH that one is used.
        // A local LPH without a date defers to remote, and a remote LPH without a date defers to
        // local. Otherwise the strictly newer date wins and equal dates favour local; e.g. a
        // remote dated later than local returns the remote start position. If the comparison
        // throws, -1 is returned.
        long startPosition = -1L;
        if (remote == null) {
            if (local == null) {
                startPosition = 0L;
            } else {
                startPosition = local.getStartPosition();
            }
        } else {
            if (local == null || local.getLastUpdatedDate() == null) {
                startPosition = remote.getStartPosition();
            } else {
                // compare local and remote
                if (remote.getLastUpdatedDate() == null) {
                    startPosition = local.getStartPosition();
                } else {

                    try {
                        if (remote.getLastUpdatedDate().after(local.getLastUpdatedDate())) {
                            startPosition = remote.getStartPosition();
                        } else {
                            startPosition = local.getStartPosition();
                        }
                    } catch (Exception e) {
                        LOG.error("getLph:", e);
                    }
                }
            }
        }
        return startPosition;
    }
    
    public static String formatDurationMillis(long durationInMilis) {
        // Milliseconds are truncated to whole seconds before formatting, e.g. 90999 ms is
        // formatted as 90 seconds.
        long durationInSeconds = durationInMilis / 1000;
        return DateUtils.formatDuration(durationInSeconds, Locale.getDefault(), 1);
    }
    
    public static boolean isArchivedItemsAllowed() {
        // Archived items are disallowed only when the control status for "isArchivedItemsDisabled"
        // is PARENTAL_CONTROLS; any other status, including null, allows them.
        final DevicePolicyUtils.ControlStatus status = DevicePolicyUtils.getControlStatusForAction("isArchivedItemsDisabled");
        return status != DevicePolicyUtils.ControlStatus.PARENTAL_CONTROLS;
    }
}
