/*
 * Shows the navigation host once the view model's start destination is known, and a centered
 * spinner until then, with the update dialog drawn on top in both cases. The dialog's callbacks
 * work directly on the view model's appUpdateService. Ignore and defer post an acknowledgement,
 * return the update state to Idle and clear the pending notification. Install hands the APK to the
 * system installer, and dismiss picks Available or Idle. The callbacks read pendingNotification
 * and write _updateState, so those two fields are the state the dialog shares with the update
 * service.
 */
package app.content

import android.content.Intent

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.FileProvider
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.compose.rememberNavController

import app.playback.UpdateManager
import app.ui.component.AppUpdateDialog
import app.navigation.AppNavHost

import io.brararen.network.api.UpdateResponseData
import io.brararen.ui.AppViewModel

import java.io.File

import kotlinx.coroutines.launch

import timber.log.Timber

@Composable
internal fun AppContent(model: AppViewModel = hiltViewModel()) {
    val state by model.state.collectAsState()
    val updateState by model.updateState.collectAsState()

    when {
        state != null -> {
            // The controller is remembered only inside this branch, so it is created when state
            // first becomes non-null and kept while it stays so.
            val navController = rememberNavController()
            // Safe: state is guaranteed non-null by the when-check above.
            AppNavHost(navController = navController, initialDestination = state!!)
        }

        else -> {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        }
    }

    // Update dialog, shown over whichever content is displayed.
    AppUpdateDialog(
        updateState = updateState,
        onAccept = {
            model.viewModelScope.launch {
                // Launched in the view model's scope rather than the composition's, so recomposing
                // or leaving this content does not cancel it.
                model.appUpdateService.acceptUpdate()
            }
        },
        onIgnore = {
            val manager = model.appUpdateService
            val pendingNotification = manager.pendingNotification
            if (pendingNotification != null) {
                Timber.d("User ignored update: version=${pendingNotification.version}")

                // Persist the ignored version
                val set = manager.ignoredVersions
                // The version is added to the in-memory set first, so it stays there even if the
                // save below fails.
                set.add(pendingNotification.version)
                try {
                    // The whole set is written as one JSON array under ignoredVersionsKey,
                    // replacing the previous value; apply() commits asynchronously.
                    val json = manager.gson.toJson(set.toTypedArray())
                    manager.prefs.edit().putString(manager.ignoredVersionsKey, json).apply()
                    Timber.d("Saved ${set.size} ignored versions to storage")
                } catch (e: Exception) {
                    // A save failure is only logged; the acknowledgement and state reset below
                    // still happen.
                    Timber.e(e, "Failed to save ignored versions")
                }

                val data = UpdateResponseData(
                    upgrade_request_id = pendingNotification.upgrade_request_id,
                    version = pendingNotification.version,
                    response_type = "ignore"
                )
                manager._ackResponse.value = data
                manager._updateState.value = UpdateManager.UpdateState.UpdateStateIdle
                // Clearing the pending notification last makes a repeated tap a no-op, since the
                // callback does nothing when it is null.
                manager.pendingNotification = null
            }
        },
        onDefer = {
            val manager = model.appUpdateService
            val pendingNotification = manager.pendingNotification
            if (pendingNotification != null) {
                Timber.d("User deferred update: version=${pendingNotification.version}")
                // Same acknowledgement as ignore but with response type defer, and the version is
                // not stored, so nothing here stops it being offered again.
                val data = UpdateResponseData(
                    upgrade_request_id = pendingNotification.upgrade_request_id,
                    version = pendingNotification.version,
                    response_type = "defer"
                )
                manager._ackResponse.value = data
                manager._updateState.value = UpdateManager.UpdateState.UpdateStateIdle
                manager.pendingNotification = null
            }
        },
        onInstall = { apkPath ->
            val manager = model.appUpdateService
            val context = manager.context
            val flow = manager._updateState
            try {
                val apkFile = File(apkPath)
                // Checked before FileProvider so a missing download gets its own error message
                // instead of a generic exception.
                if (!apkFile.exists()) {
                    // A missing file moves the update state to Error so the dialog can report it.
                    flow.value = UpdateManager.UpdateState.Error("APK file not found: $apkPath")
                    Result.failure<Unit>(Exception("APK file not found: $apkPath"))
                } else {
                    val pendingNotification = manager.pendingNotification
                    // Installing is still shown when the pending notification is gone, with the
                    // version label unknown.
                    val version = pendingNotification?.version ?: "unknown"
                    flow.value = UpdateManager.UpdateState.Installing(version)
                    // Must match a FileProvider authority declared for this package; otherwise
                    // getUriForFile throws and the catch below sets Error.
                    val authority = "${context.packageName}.provider"
                    val apkUri = FileProvider.getUriForFile(context, authority, apkFile)
                    val intent = Intent("android.intent.action.VIEW").apply {
                        setDataAndType(apkUri, "application/vnd.android.package-archive")
                        // NEW_TASK lets the activity start from a non-Activity context, and the
                        // read grant lets the installer open the content URI.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    }
                    // The state stays Installing after the installer starts; nothing here moves it
                    // on.
                    context.startActivity(intent)
                    Timber.i("APK installation initiated: $apkPath")
                }
            } catch (e: Exception) {
                Timber.e(e, "Failed to install APK")
                // Exceptions without a message still give the dialog a text to show.
                val message = e.message ?: "Installation failed"
                flow.value = UpdateManager.UpdateState.Error(message)
                Result.failure<Unit>(e)
            }
        },
        onDismiss = {
            // After an error or a ready-to-install state, go back to Available so the
            // pending update can be retried; otherwise return to Idle.
            val manager = model.appUpdateService
            val flow = manager._updateState
            when (flow.value) {
                is UpdateManager.UpdateState.Error,
                is UpdateManager.UpdateState.ReadyToInstall -> {
                    // Example: Error with a pending notification goes to Available for that
                    // notification; Error with none goes to Idle.
                    val pending = manager.pendingNotification
                    if (pending != null) {
                        Timber.d("Dismissed dialog — returning to Available for retry")
                        flow.value = UpdateManager.UpdateState.Available(pending)
                    } else {
                        flow.value = UpdateManager.UpdateState.UpdateStateIdle
                    }
                }
                else -> {
                    // Any other state, such as Available or Installing, is simply closed to Idle.
                    flow.value = UpdateManager.UpdateState.UpdateStateIdle
                }
            }
        }
    )
}
