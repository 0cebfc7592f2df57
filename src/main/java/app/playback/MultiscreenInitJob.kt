package app.playback

import app.server.time.MultiscreenInfo
import app.util.AppLogger

/**
 * Initialize WebSocket-based multiscreen mode with the given configuration
 */
internal class MultiscreenInitJob(
    private val config: MultiscreenInfo,
    private val manager: ZonePlayerManagerImpl
) {

    suspend operator fun invoke() {
        // Any failure is logged and swallowed, so invoke() always returns normally.
        try {
            val displayId = config.displayId.toString()
            val isPrimary = config.isPrimaryScreen
            // A missing screenCount is treated as a two-screen setup.
            val screenCount = config.screenCount ?: 2  // Default to 2 if not specified
            AppLogger.d("SYNC: Initializing WebSocket multiscreen mode: displayId=$displayId, isPrimary=$isPrimary")

            manager.webSocketMultiscreenManager.initializeWebSocketMultiscreen(
                displayId = displayId,
                isPrimary = isPrimary,
                screenCount = screenCount,
                position = config.position
            )
        } catch (e: Exception) {
            AppLogger.e(e, "Failed to initialize WebSocket multiscreen mode, falling back to HTTP sync")
            // Don't throw
        }
    }
}
