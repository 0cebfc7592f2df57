package io.brararen.ui.viewmodel

import timber.log.Timber
import kotlinx.coroutines.flow.first

/**
 * Force a complete refresh - releases all players and reloads from scratch.
 */
internal suspend fun LayoutPlayerViewModel.forceCompleteRefresh() {
    try {
        Timber.w("LIFECYCLE: Starting FORCE complete refresh - releasing all players")
        // Loading is set first so the downtime monitor counts this refresh as blankable while the
        // layout reloads.
        _uiState.value = ViewState.Loading

        // Step 1: Release all existing resources
        zonePlayerManager.releaseAll()
        Timber.w("LIFECYCLE: All players released")

        // Step 2: Get current active layout
        val cachedLayout = layoutRepository.getActiveLayout()
        val layout = cachedLayout.first()

        if (layout == null) {
            Timber.w("LIFECYCLE: No active layout found during force refresh")
            _uiState.value = ViewState.Empty
        } else {
            Timber.w("LIFECYCLE: Loading layout ${layout.name} with ${layout.zones.size} zones from scratch")

            // Step 3: Initialize players from scratch
            val result = zonePlayerManager.loadLayout(layout)
            result.fold(
                onSuccess = {
                    Timber.w("LIFECYCLE: Successfully loaded layout after force refresh")

                    // DOWNTIME CHECK: Don't transition to Ready if downtime is active
                    if (isDowntimeActive()) {
                        Timber.i("DOWNTIME: Layout loaded but downtime is active, showing blank screen")
                        // The flag marks the screen as blanked by downtime, so the monitor resumes
                        // playback once downtime ends.
                        initialized = true
                        _uiState.value = ViewState.Idle
                        // fold is inline, so this returns from forceCompleteRefresh itself and
                        // Ready is never set.
                        return
                    }

                    // Downtime is not active, so the screen is not blanked
                    initialized = false

                    _uiState.value = ViewState.Ready
                },
                onFailure = { error ->
                    Timber.e(error, "LIFECYCLE: Failed to load layout after force refresh")
                    _uiState.value = ViewState.Error(error.message ?: "Failed to load layout")
                }
            )
        }
    } catch (e: Exception) {
        // A failure in the repository, layout conversion or players ends in Error rather than
        // leaving Loading.
        Timber.e(e, "LIFECYCLE: Failed to force complete refresh")
        _uiState.value = ViewState.Error(e.message ?: "Failed to force refresh")
    }
}
