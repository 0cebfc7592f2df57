package app.websocket

import kotlinx.coroutines.delay

class ShowOverlayLocalDelayCoroutine(
    private val durationMs: Long,
    private val manager: WebSocketOverlayManager
) {
    suspend fun run() {
        // If this is cancelled during the delay, hideAll is never called.
        delay(durationMs)
        manager.overlayManager.hideAll()
    }
}
