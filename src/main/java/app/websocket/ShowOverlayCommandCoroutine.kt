/*
 * Handles a show-overlay command by looking up its content item, loading it into the fullscreen
 * zone player and then starting a local overlay for the command's duration; a missed lookup
 * triggers one cache refresh and a single retry.
 */
package app.websocket

import app.util.AppLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ShowOverlayCommandCoroutine(
    private val manager: WebSocketMultiscreenManager,
    private val command: ShowOverlayMessage
) {
    suspend fun run() {
        val contentItem = manager.findMultiscreenContentItem(command.contentId)
        if (contentItem == null) {
            AppLogger.e("Content item not found: ${command.contentId}")
            // The preload runs in the manager's scope and is not awaited; the fixed one-second
            // delay is the only wait, so a slower preload leaves the retry empty-handed.
            manager.scope.launch {
                val preloader = PreloadMultiscreenContentCoroutine(manager)
                preloader.run()
            }
            // Try again after preloading
            delay(1000)
            val retry = manager.findMultiscreenContentItem(command.contentId)
            if (retry != null) {
                AppLogger.d("Found content item on retry: ${command.contentId}")
                manager.screenManagerProvider.get().loadFullscreenZonePlayer(retry)
                manager.triggerLocalOverlay(retry, command.duration)
            } else {
                AppLogger.e("Content item still not found after retry: ${command.contentId}")
            }
            return
        }
        // The player is loaded before the overlay is triggered, the same order as on the retry
        // path.
        manager.screenManagerProvider.get().loadFullscreenZonePlayer(contentItem)
        manager.triggerLocalOverlay(contentItem, command.duration)
    }
}
