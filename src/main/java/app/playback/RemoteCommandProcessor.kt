/*
 * Applies the commands that a heartbeat reply carries and records which of them ran.
 * executeCommands first merges the flags into a pending acknowledgment, then applies each command
 * in a fixed order. The next heartbeat collects the acknowledgment through takeAcknowledgment,
 * which clears it. Commands that end the process send the acknowledgment at once, and screenshot
 * work runs on this class's own scope, so it outlives the call.
 */
package app.playback

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.os.Process
import dagger.hilt.android.qualifiers.ApplicationContext
import io.brararen.domain.model.AppConfig
import io.brararen.domain.model.AppState
import io.brararen.domain.model.DisplayState
import io.brararen.domain.model.RemoteCommands
import io.brararen.network.api.CommandAcknowledgment
import io.brararen.network.api.CommandAcknowledgmentRequest
import io.brararen.network.api.ScreenStatusApi
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import layout.repository.ApiSettingsRepository
import layout.repository.PlayerSettingsRepository
import timber.log.Timber

/**
 * Runs the remote commands of a heartbeat reply and keeps their acknowledgment until the next
 * heartbeat takes it.
 */
@Singleton
class RemoteCommandProcessor @Inject constructor(
    @ApplicationContext private val context: Context,
    private val screenStatusApi: ScreenStatusApi,
    private val apiSettingsRepository: ApiSettingsRepository,
    private val playerSettingsRepository: PlayerSettingsRepository,
    internal val screenshotCaptureService: ScreenshotCaptureService,
    private val appConfig: AppConfig,
    private val brightnessController: BrightnessController,
) {
    /**
     * SupervisorJob keeps one failed screenshot job from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // The periodic screenshot loop; a new capture_screenshot command replaces it
    private var screenshotJob: Job? = null

    /**
     * Read and replaced only inside the synchronized methods, so a merge and a take never
     * interleave.
     */
    @Volatile
    private var pendingAcknowledgment: CommandAcknowledgment? = null

    /**
     * Returns the acknowledgment of the commands run since the last call, and clears it.
     */
    @Synchronized
    fun takeAcknowledgment(): CommandAcknowledgment? {
        val ack = pendingAcknowledgment
        pendingAcknowledgment = null
        return ack
    }

    suspend fun executeCommands(commands: RemoteCommands) {
        // Recorded before any command runs, so a restart or data wipe below still has it to send.
        acknowledge(commands)

        // Brightness and screen control are applied but leave no mark in the acknowledgment.
        commands.setBrightness?.let { percent ->
            brightnessController.applyCmsBrightness(percent)
        }

        commands.setScreenControlEnabled?.let { enabled ->
            Timber.i("Screen control ${if (enabled) "enabled" else "disabled"} by CMS")
            playerSettingsRepository.updateScreenControlEnabled(enabled)
        }

        if (commands.captureErrorLogs) {
            appConfig.updateFromCommands(true)
        }

        if (commands.captureScreenshot) {
            captureScreenshot(commands.screenshotIntervalSeconds, commands.screenshotEnabledUntil)
        }

        if (commands.clearCache) {
            // Only the contents go; the directory itself stays for later writes
            val cleared = context.cacheDir.listFiles()?.count { it.deleteRecursively() } ?: 0
            // The logged count includes only entries deleted completely; a cache directory that
            // cannot be listed gives 0.
            Timber.i("Cleared cache: $cleared entries removed")
        }

        if (commands.wakeScreen) {
            wakeScreen()
        }

        // Both end this process, so the acknowledgment is sent now instead of with the next beat
        if (commands.clearData || commands.restartApp) {
            // Sent before the process ends; takeAcknowledgment empties the pending value, so the
            // next heartbeat does not send it again.
            sendAcknowledgmentNow()
            // When both flags are set, only the data wipe runs; clearing user data ends the app by
            // itself.
            if (commands.clearData) {
                Timber.w("Clearing application data by CMS command")
                val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                activityManager.clearApplicationUserData()
            } else {
                restartApp()
            }
        }
    }

    @Synchronized
    private fun acknowledge(commands: RemoteCommands) {
        // Only these six flags produce an acknowledgment; a reply with none of them leaves any
        // pending one untouched.
        val any = commands.captureScreenshot || commands.captureErrorLogs || commands.wakeScreen ||
            commands.restartApp || commands.clearCache || commands.clearData
        if (!any) return
        // Merged with an acknowledgment that no heartbeat has taken yet
        val previous = pendingAcknowledgment
        // Each flag is ORed with the earlier value, so a screenshot in one reply and a wake in the
        // next give one acknowledgment with both set.
        pendingAcknowledgment = CommandAcknowledgment(
            capture_screenshot = commands.captureScreenshot || previous?.capture_screenshot == true,
            capture_error_logs = commands.captureErrorLogs || previous?.capture_error_logs == true,
            wake_screen = commands.wakeScreen || previous?.wake_screen == true,
            restart_app = commands.restartApp || previous?.restart_app == true,
            clear_cache = commands.clearCache || previous?.clear_cache == true,
            clear_data = commands.clearData || previous?.clear_data == true,
        )
    }

    private fun captureScreenshot(intervalSeconds: Int?, enabledUntil: String?) {
        // Any text that Instant.parse rejects is treated as no end time.
        val expiresAt = enabledUntil?.let { runCatching { Instant.parse(it) }.getOrNull() }
        // Cancelling first means at most one screenshot job started by these commands runs at a
        // time.
        screenshotJob?.cancel()
        // Periodic capture needs a positive interval and a readable end time; if either is
        // missing, one immediate capture runs instead, so an interval of 0 or a bad timestamp
        // still takes a screenshot.
        screenshotJob = if (intervalSeconds != null && intervalSeconds > 0 && expiresAt != null) {
            Timber.i("Periodic screenshots every ${intervalSeconds}s until $expiresAt")
            scope.launch { runScreenshotCaptureJob(this, this@RemoteCommandProcessor, expiresAt, intervalSeconds) }
        } else {
            scope.launch { screenshotCaptureService.captureAndUpload() }
        }
    }

    @Suppress("DEPRECATION")
    private fun wakeScreen() {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The timeout given to acquire below releases the lock, so no release call follows.
        val wakeLock = powerManager.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "brararen:wake_screen"
        )
        // Turning the screen on is all that is needed; the activity keeps it on from there
        wakeLock.acquire(10_000L)
        Timber.i("Screen woken by CMS command")
    }

    private fun restartApp() {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        if (intent == null) {
            Timber.e("Cannot restart: no launch intent")
            return
        }
        Timber.w("Restarting app by CMS command")
        // NEW_TASK is required to start an activity from an application context; CLEAR_TASK drops
        // the old task, so the launch starts afresh.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
        Process.killProcess(Process.myPid())
    }

    private suspend fun sendAcknowledgmentNow() {
        val ack = takeAcknowledgment() ?: return
        try {
            // Nothing is sent when the stored screen id is not a whole number.
            val screenId = apiSettingsRepository.apiSettings.first().screenId.toIntOrNull() ?: return
            val response = screenStatusApi.sendCommandAcknowledgment(
                screenId,
                CommandAcknowledgmentRequest("acknowledged", AppState.RUNNING.value, DisplayState.DISPLAYING.value, ack)
            )
            Timber.d("Command acknowledgment sent: ${response.code()}")
        } catch (e: Exception) {
            // Failures are logged and never thrown, so the data wipe or restart that follows still
            // runs.
            Timber.e(e, "Failed to send command acknowledgment")
        }
    }
}
