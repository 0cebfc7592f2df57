package io.brararen.ui.viewmodel

import timber.log.Timber

/**
 * Starts playback once all content has loaded, unless downtime is active
 */
internal suspend fun LayoutPlayerViewModel.onContentLoadingComplete() {
    // DOWNTIME CHECK: Don't start playback if downtime is active
    if (isDowntimeActive()) {
        Timber.i("DOWNTIME: Content loaded but downtime is active, showing blank screen")
        // The flag lets the downtime monitor resume playback when downtime ends; without it the
        // screen stays Idle.
        initialized = true
        _uiState.value = ViewState.Idle
        return
    }

    // All content ready - start all video players
    val result = zonePlayerManager.playAll()
    result.fold(
        onSuccess = {
            Timber.d("All zones playing, transitioning to Playing state")
            _uiState.value = ViewState.Ready
        },
        onFailure = { error ->
            Timber.e(error, "Failed to start playback")
            _uiState.value = ViewState.Error(error.message ?: "Failed to start playback")
        }
    )
}
