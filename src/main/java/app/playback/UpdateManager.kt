/*
 * Tracks the app-update flow that the server starts and exposes it as StateFlows for the UI and
 * for acknowledgements. processNotification checks an incoming notification against the stored
 * ignored versions and the running version 0.6.7. It then either auto-acknowledges the
 * notification, holds it behind an update already in progress, or publishes Available. The
 * notification kept in pendingNotification is the one acceptUpdate later downloads through
 * ApkCache, moving the state through Downloading to ReadyToInstall or Error. Ignored versions are
 * read once from SharedPreferences when the class is constructed.
 */
package app.playback

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import dagger.hilt.android.qualifiers.ApplicationContext
import io.brararen.network.api.UpdateNotificationData
import io.brararen.network.api.UpdateResponseData
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import timber.log.Timber

/**
 * Manages app update state and the list of ignored versions.
 * Downloading the APK is delegated to [ApkCache].
 */
@Singleton
class UpdateManager @Inject constructor(
    @ApplicationContext internal val context: Context,
    private val updateSource: ApkCache,
    internal val gson: Gson
) {

    /**
     * Update state for UI
     */
    sealed class UpdateState {
        object UpdateStateIdle : UpdateState()
        data class Available(val notification: UpdateNotificationData) : UpdateState()
        /**
         * progress is a fraction from 0 to 1, computed in acceptUpdate as bytes received over
         * total bytes.
         */
        data class Downloading(val version: String, val progress: Float) : UpdateState()
        data class ReadyToInstall(val version: String, val apkPath: String) : UpdateState()
        data class Installing(val version: String) : UpdateState()
        data class Error(val message: String) : UpdateState()
    }

    internal val _updateState = MutableStateFlow<UpdateState>(UpdateState.UpdateStateIdle)
    val updateState: StateFlow<UpdateState> = _updateState.asStateFlow()

    // Acknowledgement to send back for an upgrade request
    internal val _ackResponse = MutableStateFlow<UpdateResponseData?>(null)
    val ackResponse: StateFlow<UpdateResponseData?> = _ackResponse.asStateFlow()

    /**
     * Sets the acknowledgement back to null, so collectors of ackResponse see no pending
     * acknowledgement until the next one is set.
     */
    fun clearAckResponse() { _ackResponse.value = null }

    internal var pendingNotification: UpdateNotificationData? = null
    /**
     * Request id of the last auto-acknowledgement, so repeated notifications for the same request
     * produce one acknowledgement; it is held in memory only.
     */
    private var lastAckedRequestId: Int? = null
    internal val ignoredVersions = mutableSetOf<String>()
    internal val prefs: SharedPreferences = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
    internal val ignoredVersionsKey = "ignored_versions"

    /**
     * Turns a version string into numeric parts: "v1.10.2-beta" loses its leading "v", splits into
     * "1", "10" and "2-beta", and each part keeps only its leading digits, giving [1, 10, 2]; an
     * empty or non-numeric part becomes 0.
     */
    private fun parseVersionParts(version: String): List<Int> {
        return version.trim()
            .replace(Regex("^[^0-9]+"), "")
            .split(".")
            .map { part ->
                part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0
            }
    }

    /**
     * Reads the ignored versions, stored as a JSON string array; nothing is read if the key is
     * absent, and a parse failure is logged and leaves the set empty.
     */
    init {
        prefs.getString(ignoredVersionsKey, null)?.let { json ->
            try {
                val array = gson.fromJson(json, Array<String>::class.java)
                ignoredVersions.addAll(array)
                Timber.d("Loaded ${ignoredVersions.size} ignored versions from storage")
            } catch (e: Exception) {
                Timber.e(e, "Failed to load ignored versions")
            }
        }
    }

    /**
     * Process update notification from server
     */
    fun processNotification(notification: UpdateNotificationData): Boolean {
        Timber.d("🔄 processUpdateNotification: version=${notification.version}, requestId=${notification.upgrade_request_id}, currentVersion=0.6.7")

        // Check if version is ignored
        if (ignoredVersions.contains(notification.version)) {
            Timber.d("🔄 Version ${notification.version} is ignored, skipping")
            return false
        }

        // Parse and compare versions
        val notificationParts = parseVersionParts(notification.version)
        val currentParts = parseVersionParts("0.6.7")
        val maxLength = maxOf(notificationParts.size, currentParts.size)

        var isNewer = false
        for (i in 0 until maxLength) {
            val n = notificationParts.getOrElse(i) { 0 }
            val c = currentParts.getOrElse(i) { 0 }
            if (n > c) { isNewer = true; break }
            if (n < c) break
        }

        return when {
            !isNewer -> {
                // Device already running same/newer version — acknowledge the request as "upgrade" once
                Timber.d("🔄 Notification version ${notification.version} is not newer than current 0.6.7, skipping")
                if (lastAckedRequestId != notification.upgrade_request_id) {
                    lastAckedRequestId = notification.upgrade_request_id
                    _ackResponse.value = UpdateResponseData(
                        upgrade_request_id = notification.upgrade_request_id,
                        version = notification.version,
                        response_type = "upgrade"
                    )
                    Timber.d("🔄 Auto-acknowledging upgrade request ${notification.upgrade_request_id} as already installed")
                }
                // Reset state to idle if the notification for this request was pending
                if (pendingNotification?.upgrade_request_id == notification.upgrade_request_id) {
                    _updateState.value = UpdateState.UpdateStateIdle
                    pendingNotification = null
                }
                false
            }
            // An update already under way is not interrupted, but the notification is still
            // stored, so a later acceptUpdate downloads this one instead.
            _updateState.value is UpdateState.Downloading ||
            _updateState.value is UpdateState.ReadyToInstall ||
            _updateState.value is UpdateState.Installing -> {
                Timber.d("🔄 Update already in progress (state=${_updateState.value}), not overwriting with Available")
                pendingNotification = notification
                false
            }
            else -> {
                Timber.d("🔄 Showing update dialog for version ${notification.version}")
                pendingNotification = notification
                // Only this branch returns true, after Available has been published.
                _updateState.value = UpdateState.Available(notification)
                true
            }
        }
    }

    /**
     * Downloads the pending update, reporting progress through [updateState].
     */
    suspend fun acceptUpdate(): Result<Unit> {
        // Needs a notification stored earlier by processNotification, including one held while
        // another update was in progress.
        val notification = pendingNotification
            ?: return Result.failure(Exception("No update notification available"))

        Timber.d("User accepted update: version=${notification.version}")
        _updateState.value = UpdateState.Downloading(notification.version, 0f)

        // The download Result becomes ReadyToInstall with the APK path, or Error with the failure
        // message ("Download failed" when there is none), and the same success or failure is
        // returned to the caller.
        return updateSource.fetchApk(
            notification.download_url,
            notification.version
        ) { bytesDownloaded, totalBytes ->
            val progress = if (totalBytes > 0) bytesDownloaded.toFloat() / totalBytes else 0f
            // Example: 512 of 2048 bytes gives 0.25; a total of zero or less gives 0.
            _updateState.value = UpdateState.Downloading(notification.version, progress)
        }.fold(
            onSuccess = { apkPath ->
                Timber.d("APK downloaded successfully: $apkPath")
                _updateState.value = UpdateState.ReadyToInstall(notification.version, apkPath)
                Result.success(Unit)
            },
            onFailure = { error ->
                Timber.e(error, "Failed to download APK")
                _updateState.value = UpdateState.Error(error.message ?: "Download failed")
                Result.failure(error)
            }
        )
    }
}
