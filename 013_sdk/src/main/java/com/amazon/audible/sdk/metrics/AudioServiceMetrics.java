package com.amazon.audible.sdk.metrics;

import java.util.HashMap;
import java.util.Map;

/**
 * All the metrics related to the audio playback service.
 */
public class AudioServiceMetrics {

    /**
     * The source (or name) in metrics.
     */
    private static final String AUDIBLE_PLAYER_SERVICE = "AudiblePlayerService";

    /**
     * The event when the device was restarted while audio was playing.
     */
    private static final String DEVICE_RESTARTED_WHILE_PLAYING = "DeviceRestartedWhileAudioWasPlaying";

    /**
     * The event when a file was opened in the player.
     */
    private static final String FILE_OPENED_IN_PLAYER = "FileOpenedInPlayer";

    /**
     * The event when a file was opened in the player and the audio service was initialized.
     */
    private static final String FILE_OPENED_IN_PLAYER_SERVICE_INITIALIZED = "FileOpenedInPlayerAudioServiceInitialized";

    /**
     * The event when playing started.
     */
    private static final String PLAYING = "Playing";

    /**
     * The event when playback was paused.
     */
    private static final String PAUSED = "Paused";

    /**
     * The event when the seek to a new position completed.
     */
    private static final String SEEK_COMPLETED = "SeekCompleted";

    /**
     * The event when the narration speed was set.
     */
    private static final String NARRATION_SPEED_SET = "NarrationSpeedSet";

    /**
     * Connecting to the bluetooth device succeeded.
     */
    private static final String BLUETOOTH_CONNECT_SUCCESS = "BluetoothConnectSuccess";

    /**
     * Connecting to the bluetooth device failed.
     */
    private static final String BLUETOOTH_CONNECT_FAIL = "BluetoothConnectFail";

    /**
     * Disconnecting from the bluetooth device succeeded.
     */
    private static final String BLUETOOTH_DISCONNECT_SUCCESS = "BluetoothDisconnectSuccess";

    /**
     * Disconnecting from the bluetooth device failed.
     */
    private static final String BLUETOOTH_DISCONNECT_FAIL = "BluetoothDisconnectFail";


    /**
     * Bluetooth was enabled.
     */
    private static final String BLUETOOTH_ENABLED = "BluetoothEnabled";

    /**
     * Bluetooth was disabled.
     */
    private static final String BLUETOOTH_DISABLED = "BluetoothDisabled";

    /**
     * AVRCP command to play succeeded.
     */
    private static final String AVRCP_PLAY_SUCCESS = "AvrcpPlaySuccess";

    /**
     * AVRCP command received to play but audio is already playing.
     */
    private static final String AVRCP_PLAY_ALREADY_PLAYING = "AvrcpPlayAlreadyPlaying";

    /**
     * AVRCP command failed to start play with an audio exception.
     */
    private static final String AVRCP_PLAY_AUDIO_EXCEPTION = "AvrcpPlayAudioException";

    /**
     * AVRCP command failed to start play because there was no connection.
     */
    private static final String AVRCP_PLAY_NO_CONNECTION_EXCEPTION = "AvrcpPlayNoConnectionException";

    /**
     * AVRCP command failed to start play because bluetooth was switched off.
     */
    private static final String AVRCP_PLAY_BLUETOOTH_SWITCH_OFF_EXCEPTION = "AvrcpPlayBluetoothSwitchOffException";

    /**
     * AVRCP command failed to start play because of a communication error.
     */
    private static final String AVRCP_PLAY_COMMUNICATION_EXCEPTION = "AvrcpPlayCommunicationException";

    /**
     * AVRCP command failed to start play because it was not connected to bluetooth.
     */
    private static final String AVRCP_PLAY_NOT_CONNECTED_EXCEPTION = "AvrcpPlayNotConnectedToBluetoothException";

    /**
     * AVRCP command to pause succeeded.
     */
    private static final String AVRCP_PAUSE_SUCCESS = "AvrcpPauseSuccess";

    /**
     * AVRCP command received to pause but audio is already paused.
     */
    private static final String AVRCP_PAUSE_ALREADY_PAUSED = "AvrcpPauseAlreadyPaused";

    /**
     * AVRCP command failed to pause with an audio exception.
     */
    private static final String AVRCP_PAUSE_AUDIO_EXCEPTION = "AvrcpPauseAudioException";

    /**
     * AVRCP command failed to pause because there was no connection.
     */
    private static final String AVRCP_PAUSE_NO_CONNECTION_EXCEPTION = "AvrcpPauseNoConnectionException";

    /**
     * AVRCP command failed to pause because bluetooth was switched off.
     */
    private static final String AVRCP_PAUSE_BLUETOOTH_SWITCH_OFF_EXCEPTION = "AvrcpPauseBluetoothSwitchOffException";

    /**
     * AVRCP command failed to pause because of a communication error.
     */
    private static final String AVRCP_PAUSE_COMMUNICATION_EXCEPTION = "AvrcpPauseCommunicationException";

    /**
     * AVRCP command to jump back succeeded.
     */
    private static final String AVRCP_JUMP_BACK_SUCCESS = "AvrcpJumpBackSuccess";

    /**
     * AVRCP command failed to jump back with an audio exception.
     */
    private static final String AVRCP_JUMP_BACK_AUDIO_EXCEPTION = "AvrcpJumpBackAudioException";

    /**
     * AVRCP command failed to jump back with an index out of bounds exception.
     */
    private static final String AVRCP_JUMP_BACK_INDEX_OUT_OF_BOUNDS_EXCEPTION = "AvrcpJumpBackIndexOutOfBoundsException";

    /**
     * AVRCP command failed to jump back with another exception.
     */
    private static final String AVRCP_JUMP_BACK_EXCEPTION = "AvrcpJumpBackException";

    /**
     * AVRCP command to jump forward succeeded.
     */
    private static final String AVRCP_JUMP_FORWARD_SUCCESS = "AvrcpJumpForwardSuccess";

    /**
     * AVRCP command failed to jump forward with an audio exception.
     */
    private static final String AVRCP_JUMP_FORWARD_AUDIO_EXCEPTION = "AvrcpJumpForwardAudioException";

    /**
     * AVRCP command failed to jump forward with an index out of bounds exception.
     */
    private static final String AVRCP_JUMP_FORWARD_INDEX_OUT_OF_BOUNDS_EXCEPTION = "AvrcpJumpForwardIndexOutOfBoundsException";

    /**
     * AVRCP command failed to jump forward with another exception.
     */
    private static final String AVRCP_JUMP_FORWARD_EXCEPTION = "AvrcpJumpForwardException";

    /**
     * AVRCP command to fast forward succeeded.
     */
    private static final String AVRCP_FAST_FORWARD_SUCCESS = "AvrcpFastForwardSuccess";

    /**
     * AVRCP command failed to fast forward with an audio exception.
     */
    private static final String AVRCP_FAST_FORWARD_AUDIO_EXCEPTION = "AvrcpFastForwardAudioException";

    /**
     * AVRCP command failed to fast forward with an index out of bounds exception.
     */
    private static final String AVRCP_FAST_FORWARD_INDEX_OUT_OF_BOUNDS_EXCEPTION = "AvrcpFastForwardIndexOutOfBoundsException";

    /**
     * AVRCP command failed to fast forward with another exception.
     */
    private static final String AVRCP_FAST_FORWARD_EXCEPTION = "AvrcpFastForwardException";

    /**
     * AVRCP command to rewind succeeded.
     */
    private static final String AVRCP_REWIND_SUCCESS = "AvrcpRewindSuccess";

    /**
     * AVRCP command failed to rewind with an audio exception.
     */
    private static final String AVRCP_REWIND_AUDIO_EXCEPTION = "AvrcpRewindAudioException";

    /**
     * AVRCP command failed to rewind with an index out of bounds exception.
     */
    private static final String AVRCP_REWIND_INDEX_OUT_OF_BOUNDS_EXCEPTION = "AvrcpRewindIndexOutOfBoundsException";

    /**
     * AVRCP command failed to rewind with another exception.
     */
    private static final String AVRCP_REWIND_EXCEPTION = "AvrcpRewindException";

    /**
     * AVRCP command to go to the previous track succeeded.
     */
    private static final String AVRCP_PREVIOUS_TRACK_SUCCESS = "AvrcpPreviousTrackSuccess";

    /**
     * AVRCP command to go to the next track succeeded.
     */
    private static final String AVRCP_NEXT_TRACK_SUCCESS = "AvrcpNextTrackSuccess";

    /**
     * AVRCP command to stop while playing succeeded.
     */
    private static final String AVRCP_STOP_WHILE_PLAYING_SUCCESS = "AvrcpStopWhilePlayingSuccess";

    /**
     * AVRCP command to stop while paused succeeded.
     */
    private static final String AVRCP_STOP_WHILE_PAUSED_SUCCESS = "AvrcpStopWhilePausedSuccess";

    /**
     * AVRCP command to stop failed with an audio exception.
     */
    private static final String AVRCP_STOP_AUDIO_EXCEPTION = "AvrcpStopAudioException";

    /**
     * AVRCP failed to update metadata because there was no connection.
     */
    private static final String AVRCP_UPDATE_METADATA_NO_CONNECTION_EXCEPTION = "AvrcpUpdateMetadataNoConnectionException";

    /**
     * AVRCP failed to update metadata because bluetooth was switched off.
     */
    private static final String AVRCP_UPDATE_METADATA_BLUETOOTH_SWITCH_OFF_EXCEPTION = "AvrcpUpdateMetadataBluetoothSwitchOffException";

    /**
     * AVRCP failed to update metadata because of a communication error.
     */
    private static final String AVRCP_UPDATE_METADATA_COMMUNICATION_EXCEPTION = "AvrcpUpdateMetadataCommunicationException";

    /**
     * AVRCP failed to update the playback state because there was no connection.
     */
    private static final String AVRCP_UPDATE_PLAYBACK_STATE_NO_CONNECTION_EXCEPTION = "AvrcpUpdatePlaybackStateNoConnectionException";

    /**
     * AVRCP failed to update the playback state because bluetooth was switched off.
     */
    private static final String AVRCP_UPDATE_PLAYBACK_STATE_BLUETOOTH_SWITCH_OFF_EXCEPTION = "AvrcpUpdatePlaybackStateBluetoothSwitchOffException";

    /**
     * AVRCP failed to update the playback state because of a communication error.
     */
    private static final String AVRCP_UPDATE_PLAYBACK_STATE_COMMUNICATION_EXCEPTION = "AvrcpUpdatePlaybackStateCommunicationException";

    /**
     * An AVRCP command was received while Audible playback was disabled.
     */
    private static final String AVRCP_COMMAND_AUDIBLE_PLAYBACK_DISABLED = "AvrcpCommandAudiblePlaybackDisabled";

    /**
     * Received an AVRCP command that was ignored.
     */
    private static final String AVRCP_IGNORED_COMMAND = "AvrcpIgnoredCommand";

    /**
     * The event when the drive is about to be unmounted.
     */
    private static final String DRIVE_ABOUT_TO_UNMOUNT = "DriveAboutToUnmount";

    /**
     * The event when the device is shutting down.
     */
    private static final String SHUTDOWN = "Shutdown";

    /**
     * The event when the device is going into suspend.
     */
    private static final String SUSPENDING = "Susspending";

    /**
     * The event when the drive was mounted.
     */
    private static final String DRIVE_MOUNTED = "DriveMounted";

    /**
     * The event when initializing the file after the drive was mounted failed.
     */
    private static final String DRIVE_MOUNTED_INIT_FILE_EXCEPTION = "DriveMountedInitFileException";

    /**
     * The event when there is a playback error.
     */
    private static final String PLAYBACK_ERROR = "PlaybackError";

    /**
     * The event when the audio file has been played through to the end.
     */
    private static final String PLAYED_THROUGH_THE_END = "PlayedThroughTheEnd";

    /**
     * The event when playback reached the max buffered duration.
     */
    private static final String PLAYBACK_REACHED_MAX_BUFFERED_DURATION = "PlaybackReachedMaxBufferedDuration";

    /**
     * The event when playback was completed and the max buffered duration was reached.
     */
    private static final String PLAY_COMPLETED_REACHED_MAX_BUFFERED_DURATION = "PlayCompletedReachedMaxBufferedDuration";

    /**
     * The event when the audible player stopped.
     */
    private static final String PLAYER_STOP_EVENT = "PlayerStopEvent";

    /**
     * The event when the audible player was closed.
     */
    private static final String PLAYER_CLOSE_EVENT = "PlayerCloseEvent";

    /**
     * The event where the audible player was initialized without a file.
     */
    private static final String PLAYER_INIT_NO_FILE_PROVIDED_ERROR = "PlayerInitNoFileProvidedError";

    /**
     * The event where the audible player was initialized with a file that was already initialized.
     */
    private static final String PLAYER_INIT_FILE_ALREADY_INITIALIZED = "PlayerInitFileAlreadyInitialized";

    /**
     * The event where the initialization of the audible player failed because of a URI exception.
     */
    private static final String PLAYER_INIT_URI_EXCEPTION = "PlayerInitUriException";

    /**
     * The event where the initialization of the audible player failed to open the file to get its metadata.
     */
    private static final String PLAYER_INIT_FAILED_TO_OPEN_FILE_TO_GET_METADATA = "PlayerInitFailedToOpenFileToGetMetadata";

    /**
     * The event where there was an error updating the CCAT.
     */
    private static final String PLAYER_UPDATE_CCAT_EXCEPTION = "PlayerUpdateCCatException";

    /**
     * The event where there was an error resetting the last played title.
     */
    private static final String PLAYER_RESET_LAST_PLAYED_TITLE_EXCEPTION = "PlayerResetLastPlayedTitleException";

    /**
     * The event where there was an error getting the last played title.
     */
    private static final String PLAYER_GET_LAST_PLAYED_TITLE_EXCEPTION = "PlayerGetLastPlayedTitleException";

    /**
     * The event where there was an error saving the last played title.
     */
    private static final String PLAYER_SAVE_LAST_PLAYED_TITLE_EXCEPTION = "PlayerSaveLastPlayedTitleException";

    /**
     * The event where there was an error saving the jump forward setting.
     */
    private static final String PLAYER_SAVE_JUMP_FORWARD_EXCEPTION = "PlayerSaveJumpForwardException";

    /**
     * The event where there was an error saving the jump back setting.
     */
    private static final String PLAYER_SAVE_JUMP_BACK_EXCEPTION = "PlayerSaveJumpBackException";

    /**
     * The event where there was an error getting the jump forward setting.
     */
    private static final String PLAYER_GET_JUMP_FORWARD_EXCEPTION = "PlayerGetJumpForwardException";

    /**
     * The event where there was an error getting the jump back setting.
     */
    private static final String PLAYER_GET_JUMP_BACK_EXCEPTION = "PlayerGetJumpBackException";

    /**
     * The event where there was an error getting the audio narration speed.
     */
    private static final String PLAYER_GET_NARRATION_SPEED_EXCEPTION = "PlayerGetNarrationSpeedException";

    /**
     * The event where there was an error saving the audio narration speed.
     */
    private static final String PLAYER_SAVE_NARRATION_SPEED_EXCEPTION = "PlayerSaveNarrationSpeedException";

    /**
     * The player was reset.
     */
    private static final String PLAYER_RESET_EVENT = "PlayerResetEvent";

    private static final String PLAYER_FILE_NO_LONGER_EXISTS =  "PlayerFileNoLongerExists";

    /**
     * Paired with the playing variant below. Both are logged as counts, unlike the shutdown and
     * restart pairs.
     */
    private static final String PLAYER_DEVICE_SUSPENDING_WHEN_PAUSED_EVENT = "PlayerDeviceSuspendingWhenPausedEvent";

    private static final String PLAYER_DEVICE_SUSPENDING_WHEN_PLAYING_EVENT = "PlayerDeviceSuspendingWhenPlayingEvent";

    /**
     * The device woke up from suspend.
     */
    private static final String PLAYER_DEVICE_WAKEUP_FROM_SUSPEND_EVENT = "PlayerDeviceWakeupFromSuspendEvent";

    /**
     * The user shutdown pair is logged as plain events, not counts.
     */
    private static final String PLAYER_DEVICE_USER_SHUTDOWN_WHEN_PAUSED_EVENT = "PlayerDeviceUserShutdownWhenPausedEvent";

    private static final String PLAYER_DEVICE_USER_SHUTDOWN_WHEN_PLAYING_EVENT = "PlayerDeviceUserShutdownWhenPlayingEvent";

    /**
     * The device came out of shutdown.
     */
    private static final String PLAYER_DEVICE_OUT_OF_SHUTDOWN_EVENT = "PlayerDeviceOutOfShutdownEvent";


    /**
     * The restart pair is split by playback state like the suspend and shutdown pairs, but each is
     * logged as a plain event without a map.
     */
    private static final String PLAYER_DEVICE_ABOUT_TO_RESTART_WHEN_PLAYING_EVENT = "PlayerDeviceAboutToRestartWhenPlayingEvent";
    private static final String PLAYER_DEVICE_ABOUT_TO_RESTART_WHEN_PAUSED_EVENT = "PlayerDeviceAboutToRestartWhenPausedEvent";

    /**
     * These unmount events carry no map, unlike DRIVE_ABOUT_TO_UNMOUNT, which records the playback
     * state under "isPlaying".
     */
    private static final String PLAYER_STATE_ABOUT_TO_UNMOUNT_WHEN_PLAYING_EVENT = "PlayerStateAboutToUnmountWhenPlayingEvent";

    private static final String PLAYER_STATE_ABOUT_TO_UNMOUNT_WHEN_PAUSED_EVENT = "PlayerStateAboutToUnmountWhenPausedEvent";

    /**
     * Separate from DRIVE_MOUNTED. Both are plain events under the same source name.
     */
    private static final String PLAYER_DEVICE_MOUNTED_EVENT = "PlayerDeviceMountedEvent";

    private static final String PLAYER_CLOSE_AUDIO_EXCEPTION_EVENT = "PlayerCloseAudioExceptionEvent";

    private static final String PLAYER_ALREADY_PLAYING_ERROR_EVENT = "PlayerAlreadyPlayingErrorEvent";

    /**
     * Every report in this class goes through this one instance under the AudiblePlayerService
     * source.
     */
    private final MetricsUtils metricsUtils;

    /**
     * Rejecting null here lets every report method call metricsUtils without its own check.
     */
    public AudioServiceMetrics(MetricsUtils metricsUtils) {
        if (metricsUtils == null) {
            throw new IllegalArgumentException("MetricsUtils cannot be null");
        }
        this.metricsUtils = metricsUtils;
    }

    /**
     * Returns the same instance given to the constructor.
     */
    public MetricsUtils getMetricsUtils() {
        return metricsUtils;
    }

    public void reportDeviceRestartedWhilePlaying() {
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, DEVICE_RESTARTED_WHILE_PLAYING);
    }

    /**
     * One duration is logged under one of two event names, chosen by whether the audio service was
     * already initialized. Dashboards have to add both names to get every file open.
     */
    public void reportFileOpened(final boolean isAudioServiceInitialized, final long timeInMillis) {
        metricsUtils.logDurationEvent(AUDIBLE_PLAYER_SERVICE,
            isAudioServiceInitialized ?
                    FILE_OPENED_IN_PLAYER_SERVICE_INITIALIZED :
                    FILE_OPENED_IN_PLAYER,
            timeInMillis);
    }

    public void reportPlaying(final String asin, final String format, final long timeInMillis) {
        MetricsUtils.createFormatMap(asin, format);
        metricsUtils.logDurationEvent(AUDIBLE_PLAYER_SERVICE, PLAYING, timeInMillis);
    }

    public void reportPaused(final String asin, final String format, final long timeInMillis) {
        MetricsUtils.createFormatMap(asin, format);
        metricsUtils.logDurationEvent(AUDIBLE_PLAYER_SERVICE, PAUSED, timeInMillis);
    }

    public void reportSeekCompleted(final String asin, final String format, final long timeInMillis) {
        MetricsUtils.createFormatMap(asin, format);
        metricsUtils.logDurationEvent(AUDIBLE_PLAYER_SERVICE, SEEK_COMPLETED, timeInMillis);
    }

    public void reportNarrationSpeedSet(final String asin, final String format, final float narrationSpeed,
            final long timeInMillis) {
        final Map<String, Object> map = MetricsUtils.createFormatMap(asin, format);
        map.put("narrationSpeed", narrationSpeed);
        metricsUtils.logDurationEvent(AUDIBLE_PLAYER_SERVICE, NARRATION_SPEED_SET, timeInMillis);
    }

    /**
     * The Bluetooth connection and enable state events carry no map.
     */
    public void reportBluetoothConnectSuccess(){
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, BLUETOOTH_CONNECT_SUCCESS);
    }

    public void reportBluetoothConnectFail(){
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, BLUETOOTH_CONNECT_FAIL);
    }

    public void reportBluetoothDisconnectSuccess(){
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, BLUETOOTH_DISCONNECT_SUCCESS);
    }

    public void reportBluetoothDisconnectFail(){
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, BLUETOOTH_DISCONNECT_FAIL);
    }
    public void reportBluetoothEnabled(){
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, BLUETOOTH_ENABLED);
    }
    public void reportBluetoothDisabled(){
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, BLUETOOTH_DISABLED);
    }
    /**
     * The AVRCP play and pause success and already-in-state events carry no map. Only their
     * failures record asin and format.
     */
    public void reportAvrcpPlaySuccess() {
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, AVRCP_PLAY_SUCCESS);
    }
    public void reportAvrcpPlayAlreadyPlaying() {
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, AVRCP_PLAY_ALREADY_PLAYING);
    }

    /**
     * Audio exceptions and the generic exception variants carry a reason through
     * createFormatErrorMap. The connection, switch-off, communication and index-out-of-bounds
     * variants carry only asin and format.
     */
    public void reportAvrcpPlayAudioException(final String asin, final String format, final String reason) {
        final Map<String, Object> map = MetricsUtils.createFormatErrorMap(asin, format, reason);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, AVRCP_PLAY_AUDIO_EXCEPTION, map);
    }

    public void reportAvrcpPlayNoConnectionException(final String asin, final String format) {
        final Map<String, Object> map = MetricsUtils.createFormatMap(asin, format);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, AVRCP_PLAY_NO_CONNECTION_EXCEPTION, map);
    }

    public void reportAvrcpPlayBluetoothSwitchOffException(final String asin, final String format){
        final Map<String, Object> map = MetricsUtils.createFormatMap(asin, format);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, AVRCP_PLAY_BLUETOOTH_SWITCH_OFF_EXCEPTION, map);
    }

    public void reportAvrcpPlayCommunicationException(final String asin, final String format){
        final Map<String, Object> map = MetricsUtils.createFormatMap(asin, format);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, AVRCP_PLAY_COMMUNICATION_EXCEPTION, map);
    }

    public void reportAvrcpPlayNotConnectedException(final String asin, final String format) {
        final Map<String, Object> map = MetricsUtils.createFormatMap(asin, format);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, AVRCP_PLAY_NOT_CONNECTED_EXCEPTION, map);
    }

    public void reportAvrcpPauseSuccess() {
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, AVRCP_PAUSE_SUCCESS);
    }
    public void reportAvrcpPauseAlreadyPaused() {
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, AVRCP_PAUSE_ALREADY_PAUSED);
    }

    public void reportAvrcpPauseAudioException(final String asin, final String format, final String reason) {
        final Map<String, Object> map = MetricsUtils.createFormatErrorMap(asin, format, reason);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, AVRCP_PAUSE_AUDIO_EXCEPTION, map);
    }

    public void reportAvrcpPauseNoConnectionException(final String asin, final String format) {
        final Map<String, Object> map = MetricsUtils.createFormatMap(asin, format);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, AVRCP_PAUSE_NO_CONNECTION_EXCEPTION, map);
    }

    public void reportAvrcpPauseBluetoothSwitchOffException(final String asin, final String format){
        final Map<String, Object> map = MetricsUtils.createFormatMap(asin, format);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, AVRCP_PAUSE_BLUETOOTH_SWITCH_OFF_EXCEPTION, map);
    }

    public void reportAvrcpPauseCommunicationException(final String asin, final String format){
        final Map<String, Object> map = MetricsUtils.createFormatMap(asin, format);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, AVRCP_PAUSE_COMMUNICATION_EXCEPTION, map);
    }

    /**
     * Jump back, jump forward, fast forward and rewind each have four outcomes: success with no
     * map, an audio exception with reason, index out of bounds with asin and format only, and a
     * generic exception with reason.
     */
    public void reportAvrcpJumpBackSuccess() {
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, AVRCP_JUMP_BACK_SUCCESS);
    }

    public void reportAvrcpJumpBackAudioException(final String asin, final String format, final String reason) {
        final Map<String, Object> map = MetricsUtils.createFormatErrorMap(asin, format, reason);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, AVRCP_JUMP_BACK_AUDIO_EXCEPTION, map);
    }

    public void reportAvrcpJumpBackIndexOutOfBoundsException(final String asin, final String format) {
        final Map<String, Object> map = MetricsUtils.createFormatMap(asin, format);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, AVRCP_JUMP_BACK_INDEX_OUT_OF_BOUNDS_EXCEPTION, map);
    }

    public void reportAvrcpJumpBackException(final String asin, final String format, final String reason) {
        final Map<String, Object> map = MetricsUtils.createFormatErrorMap(asin, format, reason);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, AVRCP_JUMP_BACK_EXCEPTION, map);
    }

    public void reportAvrcpJumpForwardSuccess() {
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, AVRCP_JUMP_FORWARD_SUCCESS);
    }

    public void reportAvrcpJumpForwardAudioException(final String asin, final String format, final String reason) {
        final Map<String, Object> map = MetricsUtils.createFormatErrorMap(asin, format, reason);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, AVRCP_JUMP_FORWARD_AUDIO_EXCEPTION, map);
    }

    public void reportAvrcpJumpForwardIndexOutOfBoundsException(final String asin, final String format) {
        final Map<String, Object> map = MetricsUtils.createFormatMap(asin, format);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, AVRCP_JUMP_FORWARD_INDEX_OUT_OF_BOUNDS_EXCEPTION, map);
    }

    public void reportAvrcpJumpForwardException(final String asin, final String format, final String reason) {
        final Map<String, Object> map = MetricsUtils.createFormatErrorMap(asin, format, reason);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, AVRCP_JUMP_FORWARD_EXCEPTION, map);
    }

    public void reportAvrcpFastForwardSuccess() {
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, AVRCP_FAST_FORWARD_SUCCESS);
    }

    public void reportAvrcpFastForwardAudioException(final String asin, final String format, final String reason) {
        final Map<String, Object> map = MetricsUtils.createFormatErrorMap(asin, format, reason);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, AVRCP_FAST_FORWARD_AUDIO_EXCEPTION, map);
    }

    public void reportAvrcpFastForwardIndexOutOfBoundsException(final String asin, final String format) {
        final Map<String, Object> map = MetricsUtils.createFormatMap(asin, format);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, AVRCP_FAST_FORWARD_INDEX_OUT_OF_BOUNDS_EXCEPTION, map);
    }

    public void reportAvrcpFastForwardException(final String asin, final String format, final String reason) {
        final Map<String, Object> map = MetricsUtils.createFormatErrorMap(asin, format, reason);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, AVRCP_FAST_FORWARD_EXCEPTION, map);
    }

    public void reportAvrcpRewindSuccess() {
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, AVRCP_REWIND_SUCCESS);
    }

    public void reportAvrcpRewindAudioException(final String asin, final String format, final String reason) {
        final Map<String, Object> map = MetricsUtils.createFormatErrorMap(asin, format, reason);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, AVRCP_REWIND_AUDIO_EXCEPTION, map);
    }

    public void reportAvrcpRewindIndexOutOfBoundsException(final String asin, final String format) {
        final Map<String, Object> map = MetricsUtils.createFormatMap(asin, format);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, AVRCP_REWIND_INDEX_OUT_OF_BOUNDS_EXCEPTION, map);
    }

    public void reportAvrcpRewindException(final String asin, final String format, final String reason) {
        final Map<String, Object> map = MetricsUtils.createFormatErrorMap(asin, format, reason);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, AVRCP_REWIND_EXCEPTION, map);
    }

    /**
     * Next and previous track have only success events in this class, with no failure variants.
     */
    public void reportAvrcpNextTrackSuccess() {
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, AVRCP_NEXT_TRACK_SUCCESS);
    }

    public void reportAvrcpPreviousTrackSuccess() {
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, AVRCP_PREVIOUS_TRACK_SUCCESS);
    }

    /**
     * The command goes in under "command" through putIfPresent, so whether that key appears
     * depends on that helper's test. The asin and format entries are added either way.
     */
    public void reportAvrcpIgnoredCommand(final String asin, final String format, final String command) {
        final Map<String, Object> map = MetricsUtils.createFormatMap(asin, format);
        MetricsUtils.putIfPresent(map, "command", command);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, AVRCP_IGNORED_COMMAND, map);
    }

    /**
     * Stop success is split by playback state before the command. Its failure is logged separately
     * by error code.
     */
    public void reportAvrcpStopWhilePlayingSuccess() {
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, AVRCP_STOP_WHILE_PLAYING_SUCCESS);
    }

    public void reportAvrcpStopWhilePausedSuccess() {
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, AVRCP_STOP_WHILE_PAUSED_SUCCESS);
    }

    /**
     * This is the one AVRCP failure logged with a fresh map holding only an int errorCode, boxed
     * as Integer, with no asin or format. reportPlaybackError below sends a long, so the same key
     * arrives as a Long there.
     */
    public void reportAvrcpStopAudioException(final int errorCode) {
        final Map<String, Object> map = new HashMap<>();
        map.put("errorCode", errorCode);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, AVRCP_STOP_AUDIO_EXCEPTION, map);
    }

    /**
     * Metadata and playback state update failures take asin and format only, with no reason, for
     * each of the three connection causes.
     */
    public void reportAvrcpUpdateMetadataNoConnectionException(final String asin, final String format) {
        final Map<String, Object> map = MetricsUtils.createFormatMap(asin, format);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, AVRCP_UPDATE_METADATA_NO_CONNECTION_EXCEPTION, map);
    }

    public void reportAvrcpUpdateMetadataBluetoothSwitchOffException(final String asin, final String format){
        final Map<String, Object> map = MetricsUtils.createFormatMap(asin, format);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, AVRCP_UPDATE_METADATA_BLUETOOTH_SWITCH_OFF_EXCEPTION, map);
    }

    public void reportAvrcpUpdateMetadataCommunicationException(final String asin, final String format){
        final Map<String, Object> map = MetricsUtils.createFormatMap(asin, format);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, AVRCP_UPDATE_METADATA_COMMUNICATION_EXCEPTION, map);
    }

    public void reportAvrcpUpdatePlaybackStateNoConnectionException(final String asin, final String format) {
        final Map<String, Object> map = MetricsUtils.createFormatMap(asin, format);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, AVRCP_UPDATE_PLAYBACK_STATE_NO_CONNECTION_EXCEPTION, map);
    }

    public void reportAvrcpUpdatePlaybackStateBluetoothSwitchOffException(final String asin, final String format){
        final Map<String, Object> map = MetricsUtils.createFormatMap(asin, format);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, AVRCP_UPDATE_PLAYBACK_STATE_BLUETOOTH_SWITCH_OFF_EXCEPTION, map);
    }

    public void reportAvrcpUpdatePlaybackStateCommunicationException(final String asin, final String format){
        final Map<String, Object> map = MetricsUtils.createFormatMap(asin, format);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, AVRCP_UPDATE_PLAYBACK_STATE_COMMUNICATION_EXCEPTION, map);
    }

    /**
     * Logged without a map, so no asin or format is recorded for commands received while playback
     * is disabled.
     */
    public void reportAvrcpCommandAudiblePlaybackDisabled() {
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, AVRCP_COMMAND_AUDIBLE_PLAYBACK_DISABLED);
    }

    /**
     * Suspend and shutdown are logged with logCountEventWithMap, while drive unmount below uses
     * logEventWithMap. All three use the "isPlaying" key, so keep that name the same across them.
     */
    public void reportSuspending(final String asin, final boolean currentlyPlaying) {
        final Map<String, Object> map = MetricsUtils.createAsinMap(asin);
        map.put("isPlaying", currentlyPlaying);
        metricsUtils.logCountEventWithMap(AUDIBLE_PLAYER_SERVICE, SUSPENDING, map);
    }

    /**
     * Same map shape as reportSuspending: the asin map plus "isPlaying", sent as a count event.
     */
    public void reportShutdown(final String asin, final boolean currentlyPlaying) {
        final Map<String, Object> map = MetricsUtils.createAsinMap(asin);
        map.put("isPlaying", currentlyPlaying);
        metricsUtils.logCountEventWithMap(AUDIBLE_PLAYER_SERVICE, SHUTDOWN, map);
    }

    /**
     * Same "isPlaying" map as suspend and shutdown, but sent as a plain event rather than a count.
     */
    public void reportDriveAboutToUnmount(final String asin, final boolean currentlyPlaying) {
        final Map<String, Object> map = MetricsUtils.createAsinMap(asin);
        map.put("isPlaying", currentlyPlaying);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, DRIVE_ABOUT_TO_UNMOUNT, map);
    }

    /**
     * Plain event with no map. A failure while initializing the file after the mount is reported
     * separately with its message.
     */
    public void reportDriveMounted() {
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, DRIVE_MOUNTED);
    }

    /**
     * The error text is added through putIfNotEmpty, so the event is still logged even if that
     * helper leaves the map without "errorMessage".
     */
    public void reportDriveMountedInitFileException(final String errorMessage) {
        final HashMap<String, Object> map = new HashMap<>();
        MetricsUtils.putIfNotEmpty(map, "errorMessage", errorMessage);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, DRIVE_MOUNTED_INIT_FILE_EXCEPTION, map);
    }

    /**
     * errorCode is a long here, boxed as Long, unlike the int code in
     * reportAvrcpStopAudioException.
     */
    public void reportPlaybackError(final String asin, final long errorCode) {
        final Map<String, Object> map = MetricsUtils.createAsinMap(asin);
        map.put("errorCode", errorCode);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, PLAYBACK_ERROR, map);
    }

    /**
     * Records only the asin map, with no format.
     */
    public void reportPlayedThroughTheEnd(final String asin) {
        final Map<String, Object> map = MetricsUtils.createAsinMap(asin);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, PLAYED_THROUGH_THE_END, map);
    }

    public void reportPlaybackReachedMaxBufferedDuration() {
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, PLAYBACK_REACHED_MAX_BUFFERED_DURATION);
    }

    public void reportPlayCompletedReachedMaxBufferedDuration() {
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, PLAY_COMPLETED_REACHED_MAX_BUFFERED_DURATION);
    }

    public void reportPlayerStopEvent() {
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, PLAYER_STOP_EVENT);
    }

    public void reportPlayerCloseEvent() {
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, PLAYER_CLOSE_EVENT);
    }

    /**
     * The init failures below, apart from the failure to open a file for its metadata, are plain
     * events with no error text.
     */
    public void reportPlayerInitNoFileProvidedError() {
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, PLAYER_INIT_NO_FILE_PROVIDED_ERROR);
    }

    public void reportPlayerInitFileAlreadyInitialized() {
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, PLAYER_INIT_FILE_ALREADY_INITIALIZED);
    }

    public void reportPlayerInitUriException() {
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, PLAYER_INIT_URI_EXCEPTION);
    }

    /**
     * The methods from here to reportPlayerGetNarrationSpeedException share one shape. Each builds
     * a new map, adds "errorMessage" through putIfNotEmpty, and logs under its own event name.
     */
    public void reportPlayerInitFailedToOpenFileToGetMetadata(final String errorMessage) {
        final HashMap<String, Object> map = new HashMap<>();
        MetricsUtils.putIfNotEmpty(map, "errorMessage", errorMessage);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, PLAYER_INIT_FAILED_TO_OPEN_FILE_TO_GET_METADATA, map);
    }

    public void reportPlayerUpdateCCatException(final String errorMessage) {
        final HashMap<String, Object> map = new HashMap<>();
        MetricsUtils.putIfNotEmpty(map, "errorMessage", errorMessage);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, PLAYER_UPDATE_CCAT_EXCEPTION, map);
    }

    public void reportPlayerResetLastPlayedTitleException(final String errorMessage) {
        final HashMap<String, Object> map = new HashMap<>();
        MetricsUtils.putIfNotEmpty(map, "errorMessage", errorMessage);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, PLAYER_RESET_LAST_PLAYED_TITLE_EXCEPTION, map);
    }

    public void reportPlayerGetLastPlayedTitleException(final String errorMessage) {
        final HashMap<String, Object> map = new HashMap<>();
        MetricsUtils.putIfNotEmpty(map, "errorMessage", errorMessage);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, PLAYER_GET_LAST_PLAYED_TITLE_EXCEPTION, map);
    }

    public void reportPlayerSaveLastPlayedTitleException(final String errorMessage) {
        final HashMap<String, Object> map = new HashMap<>();
        MetricsUtils.putIfNotEmpty(map, "errorMessage", errorMessage);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, PLAYER_SAVE_LAST_PLAYED_TITLE_EXCEPTION, map);
    }

    public void reportPlayerSaveJumpForwardException(final String errorMessage) {
        final HashMap<String, Object> map = new HashMap<>();
        MetricsUtils.putIfNotEmpty(map, "errorMessage", errorMessage);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, PLAYER_SAVE_JUMP_FORWARD_EXCEPTION, map);
    }

    public void reportPlayerSaveJumpBackException(final String errorMessage) {
        final HashMap<String, Object> map = new HashMap<>();
        MetricsUtils.putIfNotEmpty(map, "errorMessage", errorMessage);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, PLAYER_SAVE_JUMP_BACK_EXCEPTION, map);
    }

    public void reportPlayerGetJumpForwardException(final String errorMessage) {
        final HashMap<String, Object> map = new HashMap<>();
        MetricsUtils.putIfNotEmpty(map, "errorMessage", errorMessage);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, PLAYER_GET_JUMP_FORWARD_EXCEPTION, map);
    }

    public void reportPlayerGetJumpBackException(final String errorMessage) {
        final HashMap<String, Object> map = new HashMap<>();
        MetricsUtils.putIfNotEmpty(map, "errorMessage", errorMessage);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, PLAYER_GET_JUMP_BACK_EXCEPTION, map);
    }

    public void reportPlayerSaveNarrationSpeedException(final String errorMessage) {
        final HashMap<String, Object> map = new HashMap<>();
        MetricsUtils.putIfNotEmpty(map, "errorMessage", errorMessage);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, PLAYER_SAVE_NARRATION_SPEED_EXCEPTION, map);
    }

    public void reportPlayerGetNarrationSpeedException(final String errorMessage) {
        final HashMap<String, Object> map = new HashMap<>();
        MetricsUtils.putIfNotEmpty(map, "errorMessage", errorMessage);
        metricsUtils.logEventWithMap(AUDIBLE_PLAYER_SERVICE, PLAYER_GET_NARRATION_SPEED_EXCEPTION, map);
    }

    public void reportPlayerFileNoLongerExists() {
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, PLAYER_FILE_NO_LONGER_EXISTS);
    }

    public void reportPlayerResetEvent() {
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, PLAYER_RESET_EVENT);
    }

    /**
     * The suspend pair and the wakeup event use logCountEvent. The shutdown, restart, unmount and
     * mount events that follow use logEvent.
     */
    public void reportPlayerDeviceSuspendingWhenPaused() {
        metricsUtils.logCountEvent(AUDIBLE_PLAYER_SERVICE, PLAYER_DEVICE_SUSPENDING_WHEN_PAUSED_EVENT);
    }

    public void reportPlayerDeviceSuspendingWhenPlaying() {
        metricsUtils.logCountEvent(AUDIBLE_PLAYER_SERVICE, PLAYER_DEVICE_SUSPENDING_WHEN_PLAYING_EVENT);
    }

    public void reportPlayerDeviceWakeupFromSuspend() {
        metricsUtils.logCountEvent(AUDIBLE_PLAYER_SERVICE, PLAYER_DEVICE_WAKEUP_FROM_SUSPEND_EVENT);
    }

    public void reportPlayerDeviceUserShutdownWhenPaused() {
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, PLAYER_DEVICE_USER_SHUTDOWN_WHEN_PAUSED_EVENT);
    }

    public void reportPlayerDeviceUserShutdownWhenPlaying() {
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, PLAYER_DEVICE_USER_SHUTDOWN_WHEN_PLAYING_EVENT);
    }

    public void reportPlayerDeviceOutOfShutdown() {
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, PLAYER_DEVICE_OUT_OF_SHUTDOWN_EVENT);
    }

    public void reportPlayerDeviceAboutToRestartWhenPaused() {
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, PLAYER_DEVICE_ABOUT_TO_RESTART_WHEN_PAUSED_EVENT);
    }

    public void reportPlayerDeviceAboutToRestartWhenPlaying() {
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, PLAYER_DEVICE_ABOUT_TO_RESTART_WHEN_PLAYING_EVENT);
    }

    public void reportPlayerStateAboutToUnmountWhenPlaying() {
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, PLAYER_STATE_ABOUT_TO_UNMOUNT_WHEN_PLAYING_EVENT);
    }

    public void reportPlayerStateAboutToUnmountWhenPaused() {
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, PLAYER_STATE_ABOUT_TO_UNMOUNT_WHEN_PAUSED_EVENT);
    }

    public void reportPlayerDeviceMounted() {
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, PLAYER_DEVICE_MOUNTED_EVENT);
    }

    /**
     * Plain event, so no error text or code is recorded for this failure.
     */
    public void reportPlayerCloseAudioException() {
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, PLAYER_CLOSE_AUDIO_EXCEPTION_EVENT);
    }

    /**
     * Plain event with no asin or format.
     */
    public void reportPlayerAlreadyPlayingError() {
        metricsUtils.logEvent(AUDIBLE_PLAYER_SERVICE, PLAYER_ALREADY_PLAYING_ERROR_EVENT);
    }
}
