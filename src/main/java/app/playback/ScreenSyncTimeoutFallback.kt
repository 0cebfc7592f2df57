package app.playback

import io.brararen.domain.model.ZoneContentItem
import kotlinx.coroutines.delay

/**
 * Timeout fallback for screen-sync items.
 * If the primary doesn't send a play command within 12 seconds,
 * play the item locally as a last resort.
 */
suspend fun ZonePlayerImpl.screenSyncTimeoutFallback(item: ZoneContentItem) {
    delay(12000L)
    // Plays only if no fallback has run and the same item is still current after the wait.
    // Otherwise the wait ends silently.
    if (!this.fallbackPlayed && currentItemFlow.value?.id == item.id) {
        AppLogger.w("SCREEN-SYNC: Secondary timeout - no play command received, playing as fallback")
        playScreenSyncContent(0L)
    }
}
