package app.playback

import io.brararen.domain.model.ZoneContentItem
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * SECONDARY safety net: after 3 s, if the multiscreen item is still current, starts playback.
 * A pending scheduled playAtMillis is honoured by waiting the remaining gap; one that is
 * stale by 5 s or more is discarded.
 */
internal suspend fun ZonePlayerImpl.multiscreenPlayTimeout(item: ZoneContentItem) {
    delay(3000)
    val value = currentItemFlow.value
    // The check continues only when errorState is true and an item is current.
    if (!errorState.value || value == null) {
        return
    }
    if (value.id != item.id || !value.isMultiscreen()) {
        return
    }
    val pending = playAtMillis
    // A zero or negative playAtMillis counts as no play command.
    val waitMs = if (pending != null && pending > 0L) pending else null
    val delayMs = if (waitMs != null) waitMs - currentTimeMs() else 0L
    if (waitMs == null) {
        AppLogger.w("SYNC: SECONDARY no play command for ${item.title} - playing immediately")
    } else if (delayMs > 0) {
        AppLogger.w("SYNC: SECONDARY waiting ${delayMs}ms for scheduled playAt of ${item.title}")
        delay(delayMs)
    } else if (-delayMs < 5000) {
        AppLogger.w("SYNC: SECONDARY playAt passed ${-delayMs}ms ago - playing ${item.title} now")
    } else {
        AppLogger.w("SYNC: SECONDARY playAt stale by ${-delayMs}ms - discarding for ${item.title}")
        playAtMillis = null
    }
    // For example, a playAt 4 s past plays with that playAt, while one 6 s past is cleared and 0
    // is passed.
    val playAt = playAtMillis ?: 0L
    // Launched in scope, so this function returns without awaiting playback.
    scope.launch {
        playMultiscreenContent(playAt)
    }
}
