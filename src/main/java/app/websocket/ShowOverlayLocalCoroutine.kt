/*
 * Shows an item as an overlay at once and schedules hideAll after durationMs, replacing any
 * pending hide from an earlier call.
 */
package app.websocket

import app.util.AppLogger
import io.brararen.domain.model.ZoneContentItem
import kotlinx.coroutines.launch
import java.time.Instant

class ShowOverlayLocalCoroutine(
    private val manager: WebSocketOverlayManager,
    private val item: ZoneContentItem,
    private val durationMs: Long
) {
    suspend fun run() {
        try {
            val playlistStartTime = Instant.now()
            // Integer division truncates: 2500 ms shows as 2 s, while the hide still waits the
            // full 2500 ms.
            val durationSec = (durationMs / 1000).toInt()
            manager.overlayManager.displayOverlay(item, playlistStartTime, durationSec)
            // Cancelling the earlier job means its hide never runs; only the latest timer hides
            // overlays.
            manager.localOverlayJob?.cancel()
            manager.localOverlayJob = manager.scope.launch {
                val delayCoroutine = ShowOverlayLocalDelayCoroutine(durationMs, manager)
                delayCoroutine.run()
            }
        } catch (e: Exception) {
            AppLogger.e(e, "Failed to show local overlay")
        }
    }
}
