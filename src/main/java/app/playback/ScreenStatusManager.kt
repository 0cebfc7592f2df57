package app.playback

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import layout.repository.ApiSettingsRepository
import layout.repository.DeviceRegistrationRepository
import layout.repository.PlayerSettingsRepository

import com.google.gson.Gson

import dagger.Lazy
import dagger.hilt.android.qualifiers.ApplicationContext

import io.brararen.domain.model.AppState
import io.brararen.domain.model.DisplayState
import io.brararen.domain.model.HeartbeatResponse
import io.brararen.domain.model.RemoteCommands
import io.brararen.domain.model.ScreenInfo
import io.brararen.network.api.CommandAcknowledgmentData
import io.brararen.network.api.DeviceMetricsData
import io.brararen.network.api.HeartbeatRequestData
import io.brararen.network.api.ScreenStatusApi
import io.brararen.service.ErrorLogCaptureService
import io.brararen.service.HeartbeatWorker

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

import timber.log.Timber

/**
 * Manages periodic heartbeat communication with CMS for establishing
 * screen online/offline status.
 *
 * Key responsibilities:
 * - Send heartbeats at an interval that adapts to screen state (30s min)
 * - Include device metrics (battery, memory, CPU, network) and device info
 * - Include app state (running/stopped) and display state (on/off)
 * - Process remote commands and update notifications from the response
 * - Attempt re-registration when the screen record is missing
 * - Schedule a periodic background worker with exponential backoff
 */
@Singleton
class ScreenStatusManager @Inject constructor(
    @ApplicationContext internal val context: Context,
    private val screenStatusApi: ScreenStatusApi,
    private val deviceMetricsCollector: DeviceMetricsCollector,
    private val apiSettingsRepository: ApiSettingsRepository,
    private val playerSettingsRepository: PlayerSettingsRepository,
    private val deviceRegistrationRepository: DeviceRegistrationRepository,
    private val remoteCommandProcessor: RemoteCommandProcessor,
    private val brightnessController: BrightnessController,
    private val errorLogCaptureService: ErrorLogCaptureService,
    private val screenDisplaySyncService: Lazy<ScreenDisplaySyncService>,
    private val appUpdateService: UpdateManager,
    private val locationProvider: LocationProvider,
    gson: Gson,
    private val networkConnectivityMonitor: NetworkStateMonitor,
) {
    /**
     * SupervisorJob keeps one failed heartbeat coroutine from cancelling the scope and with it the
     * scheduled loop.
     */
    internal val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Holds only the delayed loop; immediate beats from launchContentSync are not tracked here, so
     * rescheduling never cancels them.
     */
    internal var heartbeatJob: Job? = null

    // Last published config hash and screen version seen in heartbeat responses
    private var lastConfigHash: String? = null
    /**
     * Both start as null, so the first successful response that carries a hash or version triggers
     * a content sync after every process start.
     */
    private var lastVersion: Int? = null

    // Track state changes
    private val _appState = MutableStateFlow(AppState.STOPPED)
    val appStateFlow: StateFlow<AppState> = _appState
    private val _displayState = MutableStateFlow(DisplayState.OFF)

    /**
     * Launch a coroutine that sends a heartbeat immediately.
     */
    private fun launchContentSync(manager: ScreenStatusManager) {
        // Runs apart from heartbeatJob, so an immediate beat can overlap a scheduled one.
        manager.scope.launch {
            manager.sendHeartbeat()
        }
    }

    // Track consecutive auth failures (401/403) and not-found responses (404)
    private var consecutiveAuthFailures = 0
    private var consecutiveNotFound = 0

    /**
     * Schedule next heartbeat with adaptive interval.
     */
    @Synchronized
    private fun scheduleNextHeartbeat() {
        heartbeatJob?.cancel()
        
        // Heartbeat interval based on state
        val intervalSeconds = computeHeartbeatInterval()

        Timber.d("Scheduling next heartbeat in ${intervalSeconds}s")

        heartbeatJob = scope.launch {
            // The interval is fixed when the delay is scheduled, e.g. 30 gives 30,000 ms, so a
            // state change must call scheduleNextHeartbeat to shorten or lengthen a pending wait.
            delay(intervalSeconds * 1000L)
            sendHeartbeat()
            // sendHeartbeat returns failures as a Result instead of throwing, so the chain
            // continues after offline, HTTP or missing-settings failures.
            scheduleNextHeartbeat() // Schedule the next one
        }
    }

    /**
     * Send a heartbeat to CMS with current screen status.
     * Should be called during app startup and after state changes.
     *
     * @param requestTag optional value sent along with the heartbeat request
     * @return Result containing HeartbeatResponse with commands, error if request failed
     */
    suspend fun sendHeartbeat(requestTag: String? = null): Result<HeartbeatResponse> =
        withContext(Dispatchers.IO) {
            // Any exception, including from metrics, location or the API call, becomes a failed
            // Result rather than escaping to the caller.
            try {
                // Check memory usage before network operations
                errorLogCaptureService.checkMemoryAndLogError(50)

                // first() reads the current settings once per beat, so changed credentials take
                // effect on the next heartbeat.
                val apiSettings = apiSettingsRepository.apiSettings.first()
                // Missing credentials fail without any network call and leave both failure
                // counters unchanged.
                if (apiSettings.screenId.isEmpty() || apiSettings.bearerToken.isEmpty()) {
                    Timber.w("No API settings available, skipping heartbeat")
                    Result.failure(Exception("No API settings"))
                } else if (!networkConnectivityMonitor.onlineFlow.value) {
                    // Offline: do NOT attempt the network call.
                    // The heartbeat loop resumes as normal once network returns.
                    Timber.d("Offline - skipping heartbeat network call (will retry when network returns)")
                    // Offline beats leave both failure counters unchanged, so an outage does not
                    // push the 404 count toward re-registration.
                    Result.failure(Exception("No network connectivity"))
                } else {
                    // The stored screen ID must be numeric
                    val screenId = apiSettings.screenId.toIntOrNull() ?: run {
                        Timber.w("Invalid screen ID: ${apiSettings.screenId}")
                        // Returns from the whole withContext block, e.g. a screen ID of "abc"
                        // fails before any metrics are collected.
                        return@withContext Result.failure(Exception("Invalid screen ID"))
                    }

                    // Gather device metrics
                    val metrics = deviceMetricsCollector.collectMetrics()

                    // Compute current heartbeat interval based on state
                    val intervalSeconds = computeHeartbeatInterval()

                    // Get device info
                    val deviceInfo = deviceRegistrationRepository.getDeviceInfo()

                    // Get device location (null if not available)
                    val location = locationProvider.getLastKnownLocation()

                    // Get screen control enabled state for silent screenshot capture
                    val screenControlEnabled = playerSettingsRepository.getScreenControlEnabled()

                    // Get screen update acknowledgment data
                    val updateManager = screenDisplaySyncService.get()
                    val appliedVersion = updateManager.lastVersion
                    val lastPublishedAt = updateManager.lastPublishedAt
                    // Values of 0 or below are sent as null. Otherwise epoch milliseconds are
                    // formatted in UTC, e.g. 1000 gives "1970-01-01T00:00:01.000Z".
                    val lastPublishedAtIso: String? = if (lastPublishedAt > 0) {
                        // Created per call because SimpleDateFormat is not thread-safe; Locale.US
                        // keeps the digits ASCII.
                        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                        sdf.timeZone = TimeZone.getTimeZone("UTC")
                        sdf.format(Date(lastPublishedAt))
                    } else {
                        null
                    }

                    Timber.d("Screen update acknowledgment: applied_version=$appliedVersion, last_published_at=$lastPublishedAtIso")

                    // Build heartbeat request data with interval field
                    val heartbeatRequest = HeartbeatRequestData(
                        _appState.value.value,
                        _displayState.value.value,
                        intervalSeconds,
                        DeviceMetricsData(
                            metrics.batteryLevel,
                            metrics.memoryUsage,
                            metrics.cpuUsage,
                            metrics.networkStrength,
                            deviceInfo.deviceId,
                            deviceInfo.deviceName,
                            deviceInfo.manufacturer,
                            deviceInfo.model,
                            deviceInfo.resolutionWidth,
                            deviceInfo.resolutionHeight,
                            deviceInfo.rotation,
                            deviceInfo.osVersion,
                            deviceInfo.sdkVersion,
                            "android",
                            "0.6.7",
                            deviceInfo.totalRamBytes,
                            deviceInfo.availableRamBytes,
                            deviceInfo.totalDiskBytes,
                            deviceInfo.availableDiskBytes,
                            deviceInfo.maxVideoWidth,
                            deviceInfo.maxVideoHeight,
                            deviceInfo.supportedCodecs,
                            deviceInfo.maxConcurrentDecoders
                        ),
                        null,
                        requestTag,
                        // Include full device info
                        deviceInfo.deviceId,
                        deviceInfo.deviceName,
                        deviceInfo.manufacturer,
                        deviceInfo.model,
                        deviceInfo.resolutionWidth,
                        deviceInfo.resolutionHeight,
                        deviceInfo.rotation,
                        deviceInfo.osVersion,
                        deviceInfo.sdkVersion,
                        "android",
                        "0.6.7",
                        deviceInfo.totalRamBytes,
                        deviceInfo.availableRamBytes,
                        deviceInfo.totalDiskBytes,
                        deviceInfo.availableDiskBytes,
                        deviceInfo.maxVideoWidth,
                        deviceInfo.maxVideoHeight,
                        deviceInfo.supportedCodecs,
                        deviceInfo.maxConcurrentDecoders,
                        // Include acknowledgment flags if pending
                        remoteCommandProcessor.takeAcknowledgment()?.let { ack ->
                            CommandAcknowledgmentData(
                                capture_screenshot = ack.capture_screenshot,
                                capture_error_logs = ack.capture_error_logs,
                                wake_screen = ack.wake_screen,
                                restart_app = ack.restart_app,
                                clear_cache = ack.clear_cache,
                                clear_data = ack.clear_data
                            )
                        },
                        // Include screen update acknowledgment fields
                        appliedVersion,
                        lastPublishedAtIso,
                        // Pending update acknowledgment
                        appUpdateService.ackResponse.value,
                        // Location - null values indicate unavailable
                        location?.latitude,
                        location?.longitude,
                        // Brightness - current screen brightness level
                        brightnessController.getCurrentBrightnessPercent(),
                        // Screen state - whether screen control (screenshot) is enabled
                        screenControlEnabled
                    )

                    // Log heartbeat request details
                    Timber.d("Sending heartbeat: app=${heartbeatRequest.app_state}, display=${heartbeatRequest.display_state}, interval=${heartbeatRequest.heartbeat_interval}s")
                    Timber.d("Device info: device_id=${heartbeatRequest.device_id}, device_name=${heartbeatRequest.device_name}, rotation=${heartbeatRequest.rotation}, resolution=${heartbeatRequest.resolution_width}x${heartbeatRequest.resolution_height}")
                    Timber.d("Location: lat=${heartbeatRequest.latitude}, lng=${heartbeatRequest.longitude}")

                    // Send heartbeat
                    val response = screenStatusApi.sendHeartbeat(screenId, heartbeatRequest)

                    // Log heartbeat response details
                    Timber.d("Heartbeat response: ${response.code()} ${response.message()}")
                    // A success code with a null body falls into the else branch, whose final case
                    // resets both counters and returns failure.
                    if (response.isSuccessful && response.body() != null) {
                        val responseBody = response.body()!!
                        
                        // Track successful heartbeat timing
                        val heartbeatTime = System.currentTimeMillis()

                        Timber.d("Heartbeat successful: ${responseBody.status}")

                        // Clear acknowledgment after successful heartbeat; one this reply's notice
                        // sets below rides on the next beat
                        appUpdateService.clearAckResponse()

                        // Check for update notification
                        if (responseBody.update_notification != null) {
                            Timber.d("🔄 UPDATE NOTIFICATION RECEIVED: ${responseBody.update_notification}")
                            // A failure here is contained so that commands and content sync for
                            // this response still run.
                            try {
                                val shouldShow = appUpdateService.processNotification(responseBody.update_notification)
                                Timber.d("🔄 Update notification processed, should show dialog: $shouldShow")
                            } catch (e: Exception) {
                                Timber.e(e, "Failed to process update notification")
                            }
                        } else {
                            Timber.d("🔄 No update notification in heartbeat response")
                        }

                        // Process remote commands if present
                        val commandsDto = responseBody.commands
                        if (commandsDto != null) {
                            Timber.d("Processing remote commands from CMS: $commandsDto")
                            try {
                                // These commands are executed here, before the method returns, so
                                // the commands in the returned HeartbeatResponse have already been
                                // passed to executeCommands.
                                val commands = RemoteCommands(
                                    captureScreenshot = commandsDto.capture_screenshot,
                                    screenshotIntervalSeconds = commandsDto.screenshot_interval_seconds,
                                    screenshotEnabledUntil = commandsDto.screenshot_enabled_until,
                                    captureErrorLogs = commandsDto.capture_error_logs,
                                    wakeScreen = commandsDto.wake_screen,
                                    restartApp = commandsDto.restart_app,
                                    clearCache = commandsDto.clear_cache,
                                    clearData = commandsDto.clear_data,
                                    setBrightness = commandsDto.set_brightness,
                                    setScreenControlEnabled = commandsDto.set_screen_control_enabled
                                )
                                Timber.d("Executing commands: captureScreenshot=${commands.captureScreenshot}")
                                remoteCommandProcessor.executeCommands(commands)
                            } catch (e: Exception) {
                                Timber.e(e, "Failed to process remote commands")
                            }
                        } else {
                            Timber.d("No commands in heartbeat response")
                        }

                        // Content sync: triggered when CMS reports unpublished changes
                        // or a changed published config hash or screen version.
                        responseBody.screen?.let { screen ->
                            val hasUnpublished = screen.has_unpublished_changes
                            val hashChanged = screen.published_config_hash?.let { it != lastConfigHash } ?: false
                            val versionChanged = screen.version?.let { it != lastVersion } ?: false

                            // Update tracked hash/version BEFORE sync.
                            lastConfigHash = screen.published_config_hash
                            // Hash and version are stored before the sync runs, so a sync that
                            // fails is not retriggered by the same hash or version on the next
                            // beat; only has_unpublished_changes or a further change triggers it
                            // again.
                            lastVersion = screen.version

                            if (hasUnpublished || hashChanged || versionChanged) {
                                val reason = when {
                                    hasUnpublished -> "has_unpublished_changes=true"
                                    hashChanged -> "published_config_hash changed"
                                    else -> "screen version changed"
                                }
                                Timber.i("Heartbeat triggering immediate content sync: $reason")

                                // Sync display settings and schedules directly.
                                try {
                                    // Lazy defers creating the sync service until a sync is
                                    // needed; dagger.Lazy returns the same instance on every
                                    // get().
                                    val screenUpdateManager = screenDisplaySyncService.get()
                                    
                                    // Sync display settings
                                    val displayResult = screenUpdateManager.syncFromStoredSettings()
                                    // Display and schedule syncs are independent; a display
                                    // failure does not skip the schedule sync.
                                    displayResult.onFailure { error ->
                                        Timber.w(error, "Heartbeat-triggered display sync failed - will retry on next heartbeat/fallback poll")
                                    }.onSuccess {
                                        Timber.d("Heartbeat-triggered display sync completed successfully")
                                    }
                                    
                                    // Sync schedules
                                    val scheduleResult = screenUpdateManager.syncScheduleFromStoredSettings()
                                    scheduleResult.onSuccess { scheduleGraph ->
                                        Timber.d("Heartbeat-triggered schedule sync completed: ${scheduleGraph?.screenSchedules?.size ?: 0} schedules")
                                    }.onFailure { error ->
                                        Timber.w(error, "Heartbeat-triggered schedule sync failed - will retry on next heartbeat/fallback poll")
                                    }
                                } catch (e: Exception) {
                                    // Keeps a sync exception out of the outer catch, which would
                                    // turn this successful heartbeat into a failure and skip
                                    // resetting the counters.
                                    Timber.e(e, "Heartbeat-triggered content sync threw exception")
                                }
                            }
                        }

                        // Counters reset only after a success code with a body.
                        consecutiveAuthFailures = 0
                        consecutiveNotFound = 0

                        // Return HeartbeatResponse with commands
                        Result.success(
                            HeartbeatResponse(
                                status = responseBody.status,
                                commands = responseBody.commands?.let { dto ->
                                    RemoteCommands(
                                        captureScreenshot = dto.capture_screenshot,
                                        screenshotIntervalSeconds = dto.screenshot_interval_seconds,
                                        screenshotEnabledUntil = dto.screenshot_enabled_until,
                                        captureErrorLogs = dto.capture_error_logs,
                                        wakeScreen = dto.wake_screen,
                                        restartApp = dto.restart_app,
                                        clearCache = dto.clear_cache,
                                        clearData = dto.clear_data,
                                        setBrightness = dto.set_brightness,
                                        setScreenControlEnabled = dto.set_screen_control_enabled
                                    )
                                },
                                screen = responseBody.screen?.let { dto ->
                                    ScreenInfo(
                                        id = dto.id,
                                        name = dto.name,
                                        status = dto.status,
                                        connectionStatus = dto.connection_status,
                                        publishedConfigHash = dto.published_config_hash,
                                        hasUnpublishedChanges = dto.has_unpublished_changes,
                                        version = dto.version,
                                        lastSeenAt = dto.last_seen_at,
                                        debugEnabled = dto.debug_enabled,
                                        recordErrorLogs = dto.record_error_logs
                                    )
                                }
                            )
                        )
                    } else {
                        // Also reached for a success code with a null body, which is then handled
                        // by the final else below.
                        val code = response.code()
                        val errorMsg = "Heartbeat failed: $code ${response.message()}"
                        Timber.w(errorMsg)

                        // Handle authentication failures
                        if (code == 401 || code == 403) {
                            // The token is kept on 401/403; from the 12th consecutive failure
                            // onward an error is logged on every beat, not just once.
                            consecutiveAuthFailures++
                            consecutiveNotFound = 0
                            Timber.w("Heartbeat auth failed ($code) — keeping token (consecutive failures: $consecutiveAuthFailures)")
                            if (consecutiveAuthFailures >= 12) {
                                Timber.e("Heartbeat auth failing persistently ($consecutiveAuthFailures consecutive beats) — screen credentials may need attention in CMS")
                            }
                        } else if (code == 404) {
                            // A 404 breaks any run of auth failures, and a 401/403 above likewise
                            // resets the 404 run.
                            consecutiveNotFound++
                            consecutiveAuthFailures = 0
                            Timber.w("Heartbeat screen not found (404) — screen record may have been deleted in CMS (consecutive: $consecutiveNotFound); keeping credentials")

                            // Self-heal attempt: re-register the device
                            if (consecutiveNotFound == 12 || (consecutiveNotFound % 60 == 0)) {
                                // Fires on the 12th consecutive 404 and then on every 60th (60,
                                // 120, 180…). Both tests are needed because 12 % 60 is not 0.
                                // Beats sent on state changes also increment the count, so it is
                                // not a fixed time span.
                                Timber.e("Screen record missing ($consecutiveNotFound beats) — attempting re-registration via register-device")
                                try {
                                    // A failed registration is only logged; this heartbeat still
                                    // returns failure and the count keeps rising toward the next
                                    // attempt.
                                    deviceRegistrationRepository.registerDeviceDetails()
                                } catch (e: Exception) {
                                    Timber.w(e, "Self-heal re-registration attempt failed")
                                }
                            }
                        } else {
                            // Any other non-success code, such as 500, resets both counters, so a
                            // single 500 between 404s restarts the count toward re-registration.
                            consecutiveAuthFailures = 0
                            consecutiveNotFound = 0
                        }

                        Result.failure(Exception(errorMsg))
                    }
                }
            } catch (e: Exception) {
                Timber.e(e, "Failed to send heartbeat")
                Result.failure(e)
            }
        }

    /**
     * Start tracking heartbeat with periodic background worker.
     * Uses WorkManager for guaranteed execution even when app is in background.
     */
    fun startHeartbeatTracking() {
        // Calling this again sends another immediate beat and restarts the in-process loop, while
        // the KEEP policy leaves the existing worker schedule unchanged.
        Timber.d("Starting heartbeat tracking")

        // Send initial heartbeat
        launchContentSync(this)

        // Start adaptive heartbeat scheduling
        scheduleNextHeartbeat()

        // Configure heartbeat WorkRequest (15-minute interval)
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // A repeat interval of 15 minutes is the WorkManager minimum; the 5-minute flex lets each
        // run happen in the last 5 minutes of the period. The 10-second backoff equals the
        // WorkManager minimum backoff.
        val heartbeatRequest = PeriodicWorkRequestBuilder<HeartbeatWorker>(
            repeatInterval = 15,
            repeatIntervalTimeUnit = TimeUnit.MINUTES,
            flexTimeInterval = 5,
            flexTimeIntervalUnit = TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .setBackoffCriteria(
                backoffPolicy = BackoffPolicy.EXPONENTIAL,
                backoffDelay = 10000,
                timeUnit = TimeUnit.MILLISECONDS
            )
            .build()

        // KEEP policy: an already scheduled worker is left in place
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "screen_heartbeat",  // Unique work name
            ExistingPeriodicWorkPolicy.KEEP,
            heartbeatRequest
        )

        Timber.d("Scheduled background heartbeat worker")
    }

    /**
     * Holds the beat sent on registration apart from [heartbeatJob], in its own scope.
     */
    internal class JobRunner(val scope: CoroutineScope) {
        var job: Job? = null
    }

    internal val jobRunner = JobRunner(CoroutineScope(Dispatchers.IO + SupervisorJob()))

    /**
     * Called once pairing has stored the screen credentials: the screen reports in at once
     * instead of at the next scheduled beat.
     */
    fun onRegistrationCompleted() {
        Timber.d("Registration completed - sending immediate heartbeat")
        jobRunner.job?.cancel()
        jobRunner.job = jobRunner.scope.launch {
            sendHeartbeat()
        }
    }

    /**
     * Update app state and send immediate heartbeat.
     * Should be called when app starts/stops.
     * Also reschedules next heartbeat with new interval.
     */
    fun updateAppState(newState: AppState) {
        val current = _appState.value
        // Repeating the current state sends no heartbeat and leaves the pending schedule alone.
        if (current != newState) {
            Timber.d("App state changed: $current -> $newState")
            // Set before launching the beat so the immediate heartbeat and the new interval both
            // see the new state.
            _appState.value = newState
            launchContentSync(this)
            // Reschedule with updated interval
            scheduleNextHeartbeat()
        }
    }

    /**
     * Update display state and send immediate heartbeat.
     * Should be called when display turns on/off.
     * Also reschedules next heartbeat with new interval.
     */
    fun updateDisplayState(newState: DisplayState) {
        val current = _displayState.value
        // Repeating the current state sends no heartbeat and leaves the pending schedule alone.
        if (current != newState) {
            Timber.d("Display state changed: $current -> $newState")
            // Set before launching the beat so the immediate heartbeat and the new interval both
            // see the new state.
            _displayState.value = newState
            launchContentSync(this)
            // Reschedule with updated interval
            scheduleNextHeartbeat()
        }
    }

    /**
     * Compute heartbeat interval based on current state.
     * Returns seconds until next heartbeat.
     */
    private fun computeHeartbeatInterval(): Int {
        return when {
            // DISPLAYING only shortens the interval while RUNNING; BACKGROUNDED with DISPLAYING
            // still gives 300. The same value is also sent in each request as heartbeat_interval.
            _appState.value == AppState.RUNNING &&
            _displayState.value == DisplayState.DISPLAYING -> 30  // 30s when displaying content
            _appState.value == AppState.RUNNING -> 120             // 2 min when running but not displaying
            _appState.value == AppState.BACKGROUNDED -> 300        // 5 min in background
            else -> 600                                            // 10 min otherwise
        }
    }
}
