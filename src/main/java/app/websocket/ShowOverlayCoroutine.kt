/*
 * Shows one overlay item through the manager's OverlayManager and arms a single auto-hide timer on
 * the manager's scope. The timer job is kept in manager.job, so each new run cancels the previous
 * timer and only the latest overlay's timer stays active. When that timer fires it hides every
 * overlay, not just this item.
 */
package app.websocket

import app.util.AppLogger
import io.brararen.domain.model.ZoneContentItem
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.Instant

class ShowOverlayCoroutine(
    private val manager: WebSocketOverlayManager,
    private val item: ZoneContentItem,
    private val durationMs: Long,
) : Runnable {
    override fun run() {
        try {
            // Seconds are truncated by integer division, so 2500 ms is passed as 2 seconds.
            manager.overlayManager.displayOverlay(
                content = item,
                startTime = Instant.now(),
                durationSeconds = (durationMs / 1000).toInt(),
            )

            // Cancel any existing hide job
            manager.job?.cancel()

            // Schedule auto-hide
            manager.job =
                manager.scope.launch {
                    // Waits the full millisecond duration (2500 ms stays 2500), not the truncated
                    // seconds.
                    delay(durationMs)
                    manager.overlayManager.hideAll()
                }
        } catch (e: Exception) {
            // A throw from displayOverlay lands here before the old hide job is cancelled, so that
            // job keeps running.
            AppLogger.logger.error(e) { "Failed to register overlay with OverlayManager" }
        }
    }
}
