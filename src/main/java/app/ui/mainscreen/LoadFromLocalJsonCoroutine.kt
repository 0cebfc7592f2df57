/*
 * Mirrors the API load, but the data comes from the local JSON file. Status text is set before the
 * sync. The sync then ends in either success text and a freshly restarted preload job, or the
 * error message in mutableLastError.
 */
package app.ui.mainscreen

import androidx.lifecycle.viewModelScope
import app.util.AppLogger
import io.brararen.ui.screen.MainViewModel
import kotlinx.coroutines.launch

/**
 * Load data from local screenDisplay.json
 */
suspend fun MainViewModel.loadFromLocalJson() {
    mutableLastError.value = "Loading from screenDisplay.json..."
    
    syncService.syncFromLocalFile()
        .onSuccess {
            mutableLastError.value = "✓ Loaded! Preloading videos..."
            AppLogger.d("Successfully loaded from local JSON")
            
            preloadJob?.cancel()
            preloadJob = viewModelScope.launch {
                preloadVideos()
            }
        }
        .onFailure { error ->
            mutableLastError.value = "Error loading JSON: ${error.message}"
            AppLogger.e(error, "Failed to load from local JSON")
        }
}
