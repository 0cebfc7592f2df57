package io.brararen.ui.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import timber.log.Timber

/**
 * Start monitoring for downtime periods (every 5 seconds)
 */
internal suspend fun LayoutPlayerViewModel.startDowntimeMonitor(scope: CoroutineScope) {
    while (scope.isActive) {
        try {
            val isDown = isDowntimeActive()

            // The flag means "blanked by downtime". Only these two branches flip it, so each blank
            // and each resume runs once per downtime period.
            if (isDown && !initialized) {
                // Blank the screen ONLY if playback is active or setting up.
                val current = _uiState.value
                // Idle, Empty and Error are not blanked. The check repeats every cycle until one
                // of these states appears.
                val shouldBlank = current is ViewState.Ready ||
                    current is ViewState.Playing ||
                    current is ViewState.Loading

                // Otherwise there is nothing to blank; wait for the next check.
                if (shouldBlank) {
                    Timber.i("DOWNTIME: Active downtime rule detected, blanking screen (from state=$current)")
                    initialized = true
                    zonePlayerManager.pauseAll()
                    _uiState.value = ViewState.Idle
                }
            } else if (!isDown && initialized) {
                // Resume playback when downtime ends
                Timber.i("DOWNTIME: Downtime ended, resuming playback")
                initialized = false
                zonePlayerManager.playAll()
                _uiState.value = ViewState.Ready
            }
        } catch (e: Exception) {
            // Errors are logged and the loop keeps going. The delay still runs, so retries happen
            // every 5 s rather than spinning.
            Timber.e(e, "DOWNTIME: Error in downtime monitor")
        }

        delay(5000L) // Check every 5 seconds
    }
}
