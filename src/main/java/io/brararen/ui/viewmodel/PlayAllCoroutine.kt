package io.brararen.ui.viewmodel

import timber.log.Timber

/**
 * Starts playback in all zones
 */
internal suspend fun LayoutPlayerViewModel.playAll() {
    // Start all video players
    val result = zonePlayerManager.playAll()
    // On failure this only logs, and the UI state stays unchanged.
    result.fold(
        onSuccess = {
            _uiState.value = ViewState.Ready
        },
        onFailure = { error ->
            Timber.e(error, "Failed to play all zones")
        }
    )
}
