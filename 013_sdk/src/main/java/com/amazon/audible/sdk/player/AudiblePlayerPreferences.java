/*
 * Persists four player preferences, each as plain text in its own file: narration speed, jump-back
 * interval, jump-forward interval and the path of the last played title. By default those files
 * live under the SDK directory. Speed and jump values are written asynchronously on an executor.
 * The last played path is written, deleted and read on the caller's thread under a lock. Jump
 * values are cached in memory after the first load or a successful save. Speed and jump reads fall
 * back to defaults, and a last played read returns null, when a file is missing or unreadable,
 * reporting failures to the optional metrics.
 */
package com.amazon.audible.sdk.player;

import com.amazon.audible.sdk.metrics.AudioServiceMetrics;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.thread.ThreadPool;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class AudiblePlayerPreferences {

    private static final Log LOG = Log.getLogger(AudiblePlayerPreferences.class.getSimpleName());

    static final String NARRATION_SPEED_FILE = "narrationspeed";
    static final String JUMP_BACK_FILE = "jump_back";
    static final String JUMP_FORWARD_FILE = "jump_forward";
    static final String LAST_PLAYED_FILE = "last_audible_title_played";

    /**
     * Used when no jump-back file exists or it can't be read; TimeUnit turns 30 seconds into
     * 30000. Not final, so whatever value it holds at fallback time is what gets cached.
     */
    static int jumpBackDefault = (int)TimeUnit.SECONDS.toMillis(30);

    static int jumpForwardDefault = (int)TimeUnit.SECONDS.toMillis(30);

    public static float defaultNarrationSpeed = 1.0f;

    /**
     * -1 marks a value not yet loaded; the jump getters treat any value of 0 or below as unloaded
     * and go back to the file.
     */
    private int cachedJumpBack = -1;
    private int cachedJumpForward = -1;

    /**
     * Separate locks, so file access for last played, jump back and jump forward serializes only
     * against the same preference.
     */
    private final Object lastPlayedLock = new Object();
    private final Object jumpBackLock = new Object();
    private final Object jumpForwardLock = new Object();

    private String narrationSpeedFilePath;
    private String lastPlayedFilePath;
    private String jumpBackFilePath;
    private String jumpForwardFilePath;

    /**
     * Null for the singleton, in which case getExecutor falls back to the shared thread pool.
     */
    private Executor executor;

    /**
     * Lets an executor and file paths be supplied; a null or empty path still resolves to the SDK
     * directory default in its getter.
     */
    AudiblePlayerPreferences(final Executor executor, final String narrationSpeedFilePath, final String lastPlayedFilePath, final String jumpBackFilePath, final String jumpForwardFilePath){
        this.executor = executor;
        this.narrationSpeedFilePath = narrationSpeedFilePath;
        this.lastPlayedFilePath = lastPlayedFilePath;
        this.jumpBackFilePath = jumpBackFilePath;
        this.jumpForwardFilePath = jumpForwardFilePath;
    }

    private AudiblePlayerPreferences(){
    }

    /**
     * Lazy holder: the instance is built on the first getInstance call with a null executor and
     * null paths, so every location resolves from the SDK directory.
     */
    private static class Holder {
        private static final AudiblePlayerPreferences INSTANCE = new AudiblePlayerPreferences();
    }

    public static AudiblePlayerPreferences getInstance(){
        return Holder.INSTANCE;
    }

    private Executor getExecutor(final String jobName){
        // Without an injected executor, each task is submitted to ThreadPool under the given job
        // name; a new wrapper is built on every call.
        return executor != null ? executor : command -> ThreadPool.getInstance().submit(command, jobName);
    }

    private String getNarrationSpeedFilePath(){
        // Resolved on first use and stored back into the field, so later calls reuse the same
        // absolute path; the other path getters work the same way.
        if(StringUtils.isNullOrEmpty(narrationSpeedFilePath))
            narrationSpeedFilePath = new File(AudibleSdkUtil.getSdkDirectory(), NARRATION_SPEED_FILE).getAbsolutePath();
        return narrationSpeedFilePath;
    }

    public void saveNarrationSpeed(final float speed, final AudioServiceMetrics metrics){
        // The write happens later on the executor, so a getNarrationSpeed call right after may
        // still see the old value; failures are logged and reported but never reach the caller.
        getExecutor("setNarrationSpeed").execute(() -> {
            try {
                // Files.write creates or truncates the file; 1.5f is stored as the text "1.5".
                Files.write(Paths.get(getNarrationSpeedFilePath()), String.valueOf(speed).getBytes());
            } catch (IOException e) {
                LOG.error("Failed to save narration speed to preference file", e);

                if(metrics != null)
                    metrics.reportNarrationSpeedSaveFailure(e.getMessage());
            }
        });
    }

    public float getNarrationSpeed(final AudioServiceMetrics metrics){
        try {
            // No cache and no lock here, so every call hits the disk; a missing file means nothing
            // was saved and the default of 1.0 is returned.
            if (!Files.exists(Paths.get(getNarrationSpeedFilePath()))) {
                return defaultNarrationSpeed;
            }

            final byte[] speedBytes = Files.readAllBytes(Paths.get(getNarrationSpeedFilePath()));
            if(speedBytes == null){
                LOG.error("Failed to read narrastion speed from preference file");
                return defaultNarrationSpeed;
            }

            // Bytes decode with the platform charset; "1.5" parses to 1.5, while empty or garbled
            // content throws NumberFormatException and ends in the default below.
            return Float.parseFloat(new String(speedBytes));
        }
        catch(final NumberFormatException e){
            LOG.error("Failed to parse narration speed value read from preference file", e);

            if(metrics != null)
                metrics.reportNarrationSpeedReadFailure(e.getMessage());
        }
        catch(final IOException e){
            LOG.error("Failed to read narration speed from preference file", e);

            if(metrics != null)
                metrics.reportNarrationSpeedReadFailure(e.getMessage());
        }
        catch(final Exception e){
            LOG.error("Generic exception when reading and parsing narration speed from preference file", e);

            if(metrics != null)
                metrics.reportNarrationSpeedReadFailure(e.getMessage());
        }

        // Reached only through one of the catches, so failures of any kind yield the default
        // instead of propagating.
        return defaultNarrationSpeed;
    }

    private String getLastPlayedFilePath(){
        if(StringUtils.isNullOrEmpty(lastPlayedFilePath)) {
            lastPlayedFilePath = new File(AudibleSdkUtil.getSdkDirectory(), LAST_PLAYED_FILE).getAbsolutePath();
        }
        return lastPlayedFilePath;
    }

    /**
     * Runs synchronously on the caller's thread, unlike the other savers; holding lastPlayedLock
     * keeps getLastPlayed in this process from reading while the file is being replaced.
     */
    public void saveLastPlayed(final String filePath, final AudioServiceMetrics metrics){
        try{
            synchronized(lastPlayedLock) {
                // A null or empty path clears the preference, the same as deleteLastPlayed,
                // instead of writing an empty file.
                if(StringUtils.isNullOrEmpty(filePath)){
                    Files.deleteIfExists(Paths.get(getLastPlayedFilePath()));
                    return;
                }
                Files.write(Paths.get(getLastPlayedFilePath()), filePath.getBytes());
            }
        }catch(IOException e){
            // The message names the title path passed in, not the preference file being written.
            LOG.error("Exception when trying to write to file " + filePath, e);
            if(metrics != null){
                metrics.reportLastPlayedWriteFailure(e.getMessage());
            }
        }
    }

    public void deleteLastPlayed(final AudioServiceMetrics metrics){
        try{
            synchronized (lastPlayedLock){
                Files.deleteIfExists(Paths.get(getLastPlayedFilePath()));
            }
        }catch(IOException e){
            LOG.error("Exception when trying to delete last played preference file", e);
            if(metrics != null){
                metrics.reportLastPlayedDeleteFailure(e.getMessage());
            }
        }
    }

    public String getLastPlayed(final AudioServiceMetrics metrics){
        // Declared outside the try so the error log can name the file; it stays null if resolving
        // the path itself throws.
        String loggingFilePath = null;
        try{
            byte[] filePathBytes;
            synchronized(lastPlayedLock) {
                loggingFilePath = getLastPlayedFilePath();
                if (!Files.exists(Paths.get(loggingFilePath))) {
                    return null;
                }

                filePathBytes = Files.readAllBytes(Paths.get(loggingFilePath));
            }

            if(filePathBytes == null){
                return null;
            }

            // Only the file read is under the lock; the string is built afterwards from the local
            // byte array.
            return new String(filePathBytes);

        }catch(Exception e){
            LOG.error("Exception when trying to read from file " + loggingFilePath, e);
            if(metrics != null){
                metrics.reportLastPlayedReadFailure(e.getMessage());
            }
        }
        return null;
    }

    private String getJumpBackFilePath(){
        if(StringUtils.isNullOrEmpty(jumpBackFilePath)) {
            jumpBackFilePath = new File(AudibleSdkUtil.getSdkDirectory(), JUMP_BACK_FILE).getAbsolutePath();
        }
        return jumpBackFilePath;
    }
    public void saveJumpBack(final int seconds, final AudioServiceMetrics metrics){
        getExecutor("saveJumpBack").execute(() -> {
            synchronized(jumpBackLock) {
                try {
                    Files.write(Paths.get(getJumpBackFilePath()), String.valueOf(seconds).getBytes());
                    // The cache is updated only after the write succeeds, and under the same lock
                    // getJumpBack uses, so a reader sees the old or the new value but never a
                    // cached value the file lacks; a failed write keeps the previous cache.
                    cachedJumpBack = seconds;
                } catch (IOException e) {
                    LOG.error("Failed to save jump back preference to the file", e);

                    if(metrics != null)
                        metrics.reportJumpBackSaveFailure(e.getMessage());
                }
            }
        });

    }

    public int getJumpBack(final AudioServiceMetrics metrics){
        synchronized(jumpBackLock) {
            // if we managed to cache us some value for cachedJumpBack, so return it
            if (cachedJumpBack > 0)
                return cachedJumpBack;

            // Reached when the cache is 0 or below. A file holding "0" caches 0, so every later
            // call re-reads it; a file holding "abc" throws, caches the 30000 default and reports
            // a read failure.
            try {
                if (!Files.exists(Paths.get(getJumpBackFilePath()))){
                    cachedJumpBack = jumpBackDefault;
                } else {
                    final byte[] backBytes = Files.readAllBytes(Paths.get(getJumpBackFilePath()));
                    if (backBytes == null) {
                        cachedJumpBack = jumpBackDefault;
                    } else {
                        cachedJumpBack = Integer.parseInt(new String(backBytes));
                    }
                }
            } catch (Exception e) {
                LOG.error("getJumpBack", e);
                cachedJumpBack = jumpBackDefault;

                if(metrics != null)
                    metrics.reportJumpBackReadFailure(e.getMessage());
            }
            return cachedJumpBack;
        }
    }

    private String getJumpForwardFilePath(){
        if(StringUtils.isNullOrEmpty(jumpForwardFilePath)) {
            jumpForwardFilePath = new File(AudibleSdkUtil.getSdkDirectory(), JUMP_FORWARD_FILE).getAbsolutePath();
        }
        return jumpForwardFilePath;
    }

    public void saveJumpForward(final int seconds, final AudioServiceMetrics metrics){
        getExecutor("saveJumpForward").execute(() -> {
            synchronized(jumpForwardLock) {
                try {
                    Files.write(Paths.get(getJumpForwardFilePath()), String.valueOf(seconds).getBytes());
                    // As with jump back, a failed write leaves the previous cached value in place.
                    cachedJumpForward = seconds;
                } catch (IOException e) {
                    LOG.error("Failed to save jump forward preference to the file", e);
                    if(metrics != null){
                        metrics.reportJumpForwardSaveFailure(e.getMessage());
                    }
                }
            }
       });
    }

    public int getJumpForward(final AudioServiceMetrics metrics){
        synchronized(jumpForwardLock) {
            // if we managed to cache us some value for cachedJumpForward, so return it
            if (cachedJumpForward > 0)
                return cachedJumpForward;

            try {
                // Same load path as getJumpBack: a missing file or any failure caches the 30000
                // default, which then short-circuits later calls because it is above zero.
                if (!Files.exists(Paths.get(getJumpForwardFilePath()))) {
                    cachedJumpForward = jumpForwardDefault;
                } else {
                    final byte[] forwardBytes = Files.readAllBytes(Paths.get(getJumpForwardFilePath()));
                    if (forwardBytes == null) {
                        cachedJumpForward = jumpForwardDefault;
                    } else {
                        cachedJumpForward = Integer.parseInt(new String(forwardBytes));
                    }
                }
            }catch(Exception e){
                LOG.error("getJumpForward",  e);
                cachedJumpForward = jumpForwardDefault;

                if(metrics != null)
                    metrics.reportJumpForwardReadFailure(e.getMessage());
            }
            return cachedJumpForward;
        }
    }
}
