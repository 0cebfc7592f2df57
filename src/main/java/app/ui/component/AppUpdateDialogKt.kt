/*
 * Maps each UpdateManager.UpdateState to one modal dialog, so the caller renders AppUpdateDialog
 * with the current state and receives the user's choice through callbacks. AppUpdateDialog is the
 * only dispatcher here: it unpacks the fields of the current state and hands them to a per-state
 * wrapper. Each wrapper places the matching content composable inside a Dialog, and all but the
 * installing one also wrap it in a full-width, padded, surface-coloured Card. Every wrapper except
 * ErrorDialog turns off back-press and outside-tap dismissal, so the content's buttons are what
 * move the flow on. focusHighlight returns a 2dp primary-coloured rounded border when its flag is
 * true and an empty Modifier otherwise.
 */
package app.ui.component

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.playback.UpdateManager.UpdateState

// ── Main dispatcher ───────────────────────────────────────────────────────────

@Composable
fun AppUpdateDialog(
    updateState: UpdateState,
    onAccept: () -> Unit,
    onIgnore: () -> Unit,
    onDefer: () -> Unit,
    onInstall: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Each branch reads fields only from the smart-cast state, so the dialog shown always matches
    // the state passed on that recomposition, and a state change recomposes into a different
    // dialog.
    when (updateState) {
        is UpdateState.Available -> {
            // The choices stay separate: onAccept becomes the update action, onIgnore the dismiss
            // action and onDefer the later action, while onDismiss goes only to the dialog's own
            // dismiss request.
            UpdateAvailableDialog(
                version   = updateState.notification.version,
                releaseNotes = updateState.notification.release_notes,
                onAccept  = onAccept,
                onIgnore  = onIgnore,
                onDefer   = onDefer,
                onDismiss = onDismiss
            )
        }
        is UpdateState.Downloading -> {
            DownloadProgressDialog(
                version   = updateState.version,
                progress  = updateState.progress,
                onDismiss = onDismiss
            )
        }
        is UpdateState.ReadyToInstall -> {
            // The lambda captures apkPath from this state, so the content needs only a no-argument
            // callback and the install path travels with the state rather than through the UI.
            ReadyToInstallDialog(
                version   = updateState.version,
                onInstall = { onInstall(updateState.apkPath) },
                onDismiss = onDismiss
            )
        }
        is UpdateState.Installing -> {
            // The version string is what is passed as the status text shown while installing.
            InstallingDialog(status = updateState.version)
        }
        is UpdateState.Error -> {
            ErrorDialog(
                message   = updateState.message,
                onDismiss = onDismiss
            )
        }
        // Idle renders no dialog at all, so any dialog shown for the previous state disappears.
        UpdateState.UpdateStateIdle -> { /* Do not show anything */ }
    }
}

// ── Update available ──────────────────────────────────────────────────────────

@Composable
fun UpdateAvailableDialog(
    version: String,
    releaseNotes: String?,
    onAccept: () -> Unit,
    onIgnore: () -> Unit,
    onDefer: () -> Unit,
    onDismiss: () -> Unit
) {
    // With back press and outside taps turned off, the user leaves this dialog through one of the
    // content's buttons.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
    ) {
        Card(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            UpdateDialogContent(
                version      = version,
                releaseNotes = releaseNotes,
                onDismiss    = onIgnore,
                onLater      = onDefer,
                onUpdate     = onAccept
            )
        }
    }
}

// ── Download progress ─────────────────────────────────────────────────────────

@Composable
fun DownloadProgressDialog(version: String, progress: Float, onDismiss: () -> Unit) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
    ) {
        Card(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            // Progress is passed through unchanged and no dismiss action reaches the content, so
            // the dialog stays up until the state moves on.
            DownloadProgressContent(
                version  = version,
                progress = progress
            )
        }
    }
}

// ── Ready to install ──────────────────────────────────────────────────────────

@Composable
fun ReadyToInstallDialog(version: String, onInstall: () -> Unit, onDismiss: () -> Unit) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
    ) {
        Card(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            ReadyToInstallContent(version = version, onInstall = onInstall, onDismiss = onDismiss)
        }
    }
}

// ── Installing ────────────────────────────────────────────────────────────────

@Composable
fun InstallingDialog(status: String) {
    // The dismiss request does nothing and no callbacks are taken, so this dialog stays up until
    // the state leaves Installing.
    Dialog(
        onDismissRequest = { /* Cannot dismiss */ },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
    ) {
        // No Card is added here; InstallingDialogCard draws its own container.
        InstallingDialogCard(status)
    }
}

// ── Error dialog ──────────────────────────────────────────────────────────────

@Composable
fun ErrorDialog(message: String, onDismiss: () -> Unit) {
    // Default DialogProperties apply, so unlike the other dialogs back press and outside taps call
    // onDismiss, the same callback the content's button uses.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            ErrorContent(message = message, onDismiss = onDismiss)
        }
    }
}

// ── Focus highlight ───────────────────────────────────────────────────────────

@Composable
internal fun focusHighlight(highlighted: Boolean): Modifier =
    if (highlighted) Modifier.border(
        width = 2.dp,
        color = MaterialTheme.colorScheme.primary,
        shape = RoundedCornerShape(24.dp)
    ) else Modifier
