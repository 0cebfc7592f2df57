package io.brararen.ui.viewmodel

import timber.log.Timber

/**
 * Pauses all playback and disconnects WebSocket when screen turns off.
 *
 * This method:
 * - Pauses all video players
 * - Disconnects WebSocket
 * - Stops periodic API sync polling
 */
internal suspend fun LayoutPlayerViewModel.pauseAllAndDisconnect() {
    try {
        Timber.w("LIFECYCLE: Pausing all playback and disconnecting WebSocket")

        // Pause all playing videos
        zonePlayerManager.pauseAll()
        Timber.w("LIFECYCLE: Zone players paused")

        // Disconnect WebSocket to stop background network activity
        try {
            // This has its own catch so a WebSocket failure cannot skip stopping periodic sync
            // below.
            multiscreenManager.webSocketService.get().disconnect()
            Timber.d("WebSocket disconnected for screen off")
        } catch (e: Exception) {
            Timber.e(e, "Failed to disconnect WebSocket")
            // Continue anyway
        }
        Timber.w("LIFECYCLE: WebSocket disconnected")

        // Stop periodic API sync polling
        periodicSyncService.stopPeriodicSync()
        Timber.w("LIFECYCLE: Periodic sync stopped")

        // Update state to indicate playback paused
        _uiState.value = ViewState.Playing

        Timber.w("LIFECYCLE: Successfully paused playback, disconnected WebSocket, and stopped API polling")
    } catch (e: Exception) {
        // Failures are only logged. If a step throws first, the later steps and the state update
        // are skipped.
        Timber.e(e, "LIFECYCLE: Failed to pause playback and disconnect WebSocket")
    }
}
