package app.playback

import io.brararen.domain.model.ZoneContentItem
import kotlinx.coroutines.delay

/**
 * Waits [durationMs] (if positive) for non-multiscreen content, then advances, unless a
 * pre-trigger for another item is still active (in which case the pre-trigger handles it).
 */
internal suspend fun ZonePlayerImpl.nextInternalTimer(durationMs: Long, item: ZoneContentItem) {
    // A zero or negative duration advances immediately.
    if (durationMs > 0) delay(durationMs)
    val activeId = activeItemId
    val preTriggerJob = advertJob
    // This timer defers only when activeItemId names another item and advertJob is still running.
    val preTriggerFired = activeId != null && activeId != item.id && preTriggerJob != null && preTriggerJob.isActive
    if (preTriggerFired) {
        AppLogger.w("SYNC: Non-multiscreen absolute timer fired but pre-trigger already active - letting pre-trigger handle advance: ${item.title}")
        return
    }
    AppLogger.d("SYNC: Absolute duration timer expired for non-multiscreen item, advancing: ${item.title}")
    contentStartTime = null
    // Clearing timerItemId stops the stall watchdog from expecting playback for this item.
    timerItemId = null
    seekToStart()
}
