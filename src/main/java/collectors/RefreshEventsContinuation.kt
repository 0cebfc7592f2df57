/*
 * Collects layout refresh events from the view model's sync service and resets the player for each
 * one. The exception is the first ten seconds after startTimeMillis, when an event is skipped if
 * any zone player already has a sync value.
 */
package collectors

import androidx.lifecycle.viewModelScope
import io.brararen.ui.viewmodel.CompletePlayerResetCoroutine
import io.brararen.ui.viewmodel.LayoutPlayerViewModel
import kotlinx.coroutines.launch
import app.util.AppLogger

/**
 * Listens for refresh events from the sync service and resets the player.
 */
suspend fun listenForRefreshEvents(viewModel: LayoutPlayerViewModel) {
    viewModel.syncService.layoutRefreshFlow.collect {
        // During startup, skip the reset when a player already shows content
        val timeSinceInit = System.currentTimeMillis() - viewModel.startTimeMillis
        // The 10000L limit is in milliseconds, so only events arriving within ten seconds of
        // startTimeMillis get this startup check.
        if (timeSinceInit < 10000L) {
            val hasActivePlayers = viewModel.zonePlayerManager.zonePlayers.value.values.any { player ->
                player.syncFlow.value != null
            }
            if (hasActivePlayers) {
                AppLogger.d("SYNC: Ignoring layout refresh event during startup (${timeSinceInit}ms since init) - player already has content")
                // This return@collect skips only the current event, and collection continues with
                // later ones.
                return@collect
            } else {
                AppLogger.w("SYNC: Processing layout refresh event during startup (${timeSinceInit}ms since init) - player has no content, likely raced with sync")
            }
        }

        AppLogger.d("SYNC: Received layout refresh event, resetting player")

        // The earlier job is cancelled before the new launch, so a reset started by a previous
        // event does not keep running beside the new one.
        viewModel.syncJob?.cancel()
        viewModel.syncJob = viewModel.viewModelScope.launch { CompletePlayerResetCoroutine(viewModel).run() }
    }
}
