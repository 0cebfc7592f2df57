package io.brararen.ui.viewmodel

import app.util.AppLogger
import kotlinx.coroutines.flow.first

/**
 * Player start-up: loads the active layout into the zone players. The state stays Loading while the
 * zones fetch their content; the loading screen then starts playback (onContentLoadingComplete).
 * No active layout gives Empty, a failed load gives Error.
 */
class StartupCoroutine(private val viewModel: LayoutPlayerViewModel) {
    suspend fun run() {
        try {
            val layout = viewModel.layoutRepository.getActiveLayout().first()
            if (layout == null) {
                AppLogger.d("STARTUP: No active layout")
                viewModel._uiState.value = ViewState.Empty
                return
            }
            AppLogger.d("STARTUP: Loading layout '${layout.name}' with ${layout.zones.size} zones")
            viewModel.zonePlayerManager.loadLayout(layout).onFailure { error ->
                AppLogger.e(error, "STARTUP: Failed to load layout")
                viewModel._uiState.value = ViewState.Error(error.message ?: "Failed to load layout")
            }
        } catch (e: Exception) {
            AppLogger.e(e, "STARTUP: Failed to start the player")
            viewModel._uiState.value = ViewState.Error(e.message ?: "Failed to start the player")
        }
    }
}
