/*
 * Extends MainViewModel with an API load. It posts progress text to mutableLastError and runs the
 * settings sync. Only if that succeeds does it run the schedule sync and restart preloading in
 * viewModelScope. A failed schedule sync is only logged and does not block preloading.
 */
package app.ui.mainscreen

import androidx.lifecycle.viewModelScope
import app.util.AppLogger
import io.brararen.ui.screen.MainViewModel
import kotlinx.coroutines.launch

/**
 * Load data from API, sync the schedule graph and start media preloading
 */
suspend fun MainViewModel.loadFromApi() {
    mutableLastError.value = "Loading from API..."
    syncService.syncFromStoredSettings()
        .onSuccess {
            AppLogger.d("Successfully loaded from API")
            syncService.syncScheduleFromStoredSettings()
                .onSuccess { scheduleGraph ->
                    AppLogger.d("Schedule graph synced: ${scheduleGraph?.screenSchedules?.size ?: 0} schedules")
                }
                .onFailure { scheduleError ->
                    AppLogger.w(scheduleError, "Failed to sync schedule graph")
                }
            mutableLastError.value = "✓ Loaded! Preloading videos..."
            // preloadVideos collects a flow and may keep running, so the old job is cancelled
            // first to avoid stacked collectors. Launching it keeps this function from waiting on
            // it.
            preloadJob?.cancel()
            preloadJob = viewModelScope.launch {
                preloadVideos()
            }
        }
        .onFailure { error ->
            mutableLastError.value = "Error loading from API: ${error.message}"
            AppLogger.e(error, "Failed to load from API")
        }
}
