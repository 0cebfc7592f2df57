/*
 * Waits delayMs, then fixes a play time four seconds ahead, records it and the item on the owner,
 * and broadcasts the play to other screens with index and playAtDelay. Video items are then
 * preloaded on the main thread, while HTML package and web page items are started two seconds
 * before that time and mark the owner as synced. Near the play time, the runner re-preloads video
 * if needed, cancels the owner's timer and advances it with nextInternal. All state lives on the
 * owner, and isStopping is reset however the run ends.
 */
package app.playback

import io.brararen.domain.model.ContentItemType
import io.brararen.domain.model.ZoneContentItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import app.util.AppLogger

internal class MultiscreenPreTriggerRunner(
    private val delayMs: Long,
    private val owner: ZonePlayerImpl,
    private val item: ZoneContentItem,
    private val index: Int,
    private val playAtDelay: Long
) {
    suspend fun run() {
        try {
            delay(delayMs)
            val preloadMs = 4_000L
            // If currentTimeMs returns 10_000, playAtForItem is 14_000.
            val playAtForItem = owner.currentTimeMs() + preloadMs
            owner.activeItemId = item.id
            owner.playAtMillis = playAtForItem
            AppLogger.instance.w("SYNC: PRE-TRIGGER index $index (${item.title}), playAt=$playAtForItem")

            owner.broadcastMultiscreenPlay(index, playAtDelay, playAtForItem)

            // Video items are prepared on the main thread ahead of playAt
            val isVideo = item.mimeType?.startsWith("video/") == true
            if (isVideo) {
                withContext(Dispatchers.Main) {
                    owner.preTriggerPreload(item)
                }
            }

            if (item.type == ContentItemType.HTML_PACKAGE || item.type == ContentItemType.WEB_PAGE) {
                val htmlPreloadMs = 2_000L
                // With playAt 14_000 and a current time of 11_000, this waits 1_000 ms so the
                // start lands at 12_000; a late arrival skips the wait.
                val htmlStartDelay = playAtForItem - htmlPreloadMs - owner.currentTimeMs()
                if (htmlStartDelay > 0) delay(htmlStartDelay)
                AppLogger.instance.d("SYNC: PRE-TRIGGER preloading primary HTML ${htmlPreloadMs}ms before playAt: ${item.title}")

                withContext(Dispatchers.Main) {
                    owner.preTriggerStart(index)
                }

                owner.isMultiscreenSynced = true
                owner.currentItemIndex = index
            }

            // Fast-switch skips the 300ms lead before advancing
            val timerAdjustment = if (owner.isLowRamDevice()) 0L else 300L

            // With playAt 14_000, the advance lands at 13_700 normally and at 14_000 on low-RAM
            // devices.
            val advanceDelay = playAtForItem - timerAdjustment - owner.currentTimeMs()
            if (advanceDelay > 0) delay(advanceDelay)

            // Re-preload video if preloadPlayer was released during the wait
            if (isVideo && owner.hasPreload &&
                owner.preloadPlayer == null && !ZonePlayerImpl.isAllwinnerSoc() && !owner.isLowRamDevice()
            ) {
                AppLogger.instance.w("SYNC: PRE-TRIGGER preloadPlayer was released during wait \u2014 attempting re-preload for ${item.title}")
                withContext(Dispatchers.Main) {
                    owner.preTriggerRepreload(item)
                }
            }
            // Cancel the running timer before advancing
            owner.timerJob?.cancel()
            owner.timerItemId = null
            AppLogger.instance.d("SYNC: PRE-TRIGGER advance: calling nextInternal ${timerAdjustment}ms before playAt")
            owner.nextInternal()
        } finally {
            // Runs even when a delay throws on cancellation, so isStopping is cleared on every
            // exit path.
            owner.isStopping = false
        }
    }
}
