package app.playback

import io.brararen.domain.model.ZoneContentItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Performs a resync for single-item looping multiscreen content.
 * The primary re-broadcasts a fresh play-at time; a secondary waits for it.
 */
suspend fun ZonePlayerImpl.resyncSingleItemLoop(positionMs: Long, item: ZoneContentItem) {
    try {
        // NonCancellable lets the pause and rewind finish on the main thread even if the calling
        // coroutine is cancelled.
        withContext(Dispatchers.Main + NonCancellable) {
            pauseAndRewind()
        }

        val isPrimary = this.appContainer.deviceConfig.isPrimary
        if (isPrimary) {
            // PRIMARY: Re-trigger sync with fresh play-at time
            val now = this.currentTimeMs()
            val offsetMs = 4000L
            // The play-at time is four seconds ahead. For example, now=10_000 gives playAt=14_000.
            val playAt = now + offsetMs
            activeItemId = item.id
            playAtMillis = playAt
            AppLogger.w("SYNC: PRIMARY re-triggering sync for single-item loop - playAt=$playAt")
            broadcastMultiscreenPlay(currentIndex.value.toInt(), positionMs, playAt)
            startSwitchTimer(item, playAt)
        } else {
            // SECONDARY: Wait for fresh broadcast
            AppLogger.d("SYNC: SECONDARY waiting for fresh broadcast for single-item loop: ${item.title}")
            armPlayTimeout(item)
        }
    } finally {
        // This runs on every exit, including exceptions, so health checks always end disabled.
        this.healthCheckEnabled = false
    }
}
