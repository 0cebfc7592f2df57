package app.playback

import io.brararen.domain.model.ZoneContentItem
import kotlinx.coroutines.delay

/** Waits the given HTML [durationMs] then advances to the next content item. */
internal suspend fun ZonePlayerImpl.htmlPackageTimer(durationMs: Long, item: ZoneContentItem) {
    delay(durationMs)
    val duration = item.duration
    val title = item.title
    // This logs item.duration in seconds; the wait itself used durationMs.
    AppLogger.d("Timed content duration expired (${duration}s), advancing to next: $title")
    contentStartTime = null
    seekToStart()
}
