package app.playback

import io.brararen.domain.model.ZoneContentItem
import kotlinx.coroutines.delay

/**
 * Waits until [playAt] then starts multiscreen content on the primary.
 * No-op if playback already started or the item changed in the meantime.
 */
internal suspend fun ZonePlayerImpl.primaryMultiscreenStart(playAt: Long, item: ZoneContentItem) {
    // A negative delay means playAt has already passed, so playback starts at once.
    val delay = playAt - currentTimeMs()
    if (delay > 0L) delay(delay)
    else AppLogger.w("SYNC: PRIMARY playAt for ${item.title} already passed by ${-delay}ms - starting now")
    // Re-checked after the wait, since playback may have started or the item changed meanwhile.
    if (!multiscreenPlayStarted && currentItemFlow.value?.id == item.id) {
        AppLogger.w("SYNC: PRIMARY starting ${item.title} at playAt=$playAt")
        playMultiscreenContent(playAt)
    }
}
