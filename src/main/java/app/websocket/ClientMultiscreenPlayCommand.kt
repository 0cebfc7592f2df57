package app.websocket

import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Handles a client-multiscreen-play message. Filters by display id, then plays
 * by playlist index, or by content id when the index is negative.
 */
class ClientMultiscreenPlayCommand(
    private val manager: WebSocketMultiscreenManager,
    private val msg: ClientMultiscreenPlayMessage
) {
    suspend fun run() {
        try {
            // A missing or non-numeric display name gives null, so every message is ignored.
            val ourDisplayId = manager.currentDisplayName?.toIntOrNull()

            // Check if this message is targeted at us
            if (ourDisplayId == null || msg.displayId != ourDisplayId) {
                Timber.d("SYNC: Ignoring client-multiscreen-play for displayId=${msg.displayId}, our displayId=$ourDisplayId")
                return
            }

            // Ignore messages from ourselves - server echo should not trigger play
            if (manager.isPrimaryDisplay) {
                Timber.d("SYNC: Ignoring self-echo of client-multiscreen-play on primary")
                return
            }

            val index = msg.playlistIndex

            // Negative index: use the contentId-based flow
            if (index < 0) {
                // Fall back to MultiscreenPlayCommand contentId-based flow
                Timber.w("SYNC: LEGACY contentId-based PLAY COMMAND for ${msg.contentId}")
                // serverTime is set to local now, so the handler computes a latency of about zero.
                val fallbackMsg = MultiscreenPlayMessage(
                    contentId = msg.contentId,
                    duration = msg.duration,
                    timestamp = msg.playTimestamp,
                    serverTime = System.currentTimeMillis()
                )
                // Delegate to the contentId-based handler
                manager.scope.launch {
                    MultiscreenPlayCommandHandler(fallbackMsg, manager).run()
                }
                return
            }

            // Non-negative index: use the index-based flow
            val start = msg.playTimestamp

            Timber.w("SYNC: INDEX-BASED PLAY COMMAND - playlistIndex=$index, playAt=$start, duration=${msg.duration}ms")
            manager.handleIndexBasedPlayCommand(index, start)
        } catch (e: Exception) {
            Timber.e(e, "SYNC: Failed to handle CLIENT-MULTISCREEN_PLAY command")
        }
    }
}
