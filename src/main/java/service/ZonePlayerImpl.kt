package service

import androidx.media3.common.Player
import io.brararen.domain.model.ZoneContentItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import app.util.AppLogger

class ZonePlayerImpl() {

    /** Timer-based advance: video duration timer fired in synced mode.
     *  Guard: if pre-trigger already started advance to a different item, skip duplicate. */
    private suspend fun durationAdvanceCoroutine(
        durationMs: Long,
        capturedIndex: Long,
        item: ZoneContentItem
    ) {
        // A zero or negative duration skips the wait and advances at once.
        if (durationMs > 0) {
            delay(durationMs)
        }

        // If pre-trigger already started advance to a DIFFERENT item,
        // skip duplicate advance.
        if (currentVideoId != null && currentVideoId != item.id) {
            // A local copy is taken so the null check and isActive read the same job even if
            // advertJob is reassigned.
            val trigger = advertJob
            if (trigger != null && trigger.isActive) {
                AppLogger.logger.w("SYNC: Video duration timer fired but pre-trigger already active for next item - letting pre-trigger handle advance: ${item.title}")
                // The timer fields are cleared even when skipping, so they do not stay tied to the
                // finished item.
                contentStartTime = null
                timerItemId = null
                return
            }
        }

        AppLogger.logger.d("SYNC: Video duration expired, advancing: ${item.title}")
        contentStartTime = null
        timerItemId = null
        // Single-item video — loop the same item
        if (_contentItems.size == 1) {
            // This returns before the repeat reset and resetPlayback, so a lone item is never torn
            // down.
            startLoopResync(item, capturedIndex)
            return
        }
        // Reset repeat mode on Main.
        withContext(Dispatchers.Main) {
            repeatResetCoroutine()
        }
        // Keep the state value across the reset.
        val savedState = currentContentState.value
        resetPlayback(false)
        // The state is restored after resetPlayback and before seekToStart.
        currentContentState.value = savedState
        seekToStart()
    }

    /** Reset repeat mode on Main thread for non-seamless transitions. */
    private suspend fun repeatResetCoroutine() {
        player?.repeatMode = Player.REPEAT_MODE_OFF
    }

    /** Start entire playlist after cancellation. */
    private suspend fun playlistStartCoroutine2() {
        // An empty playlist leaves currentIndex and the player untouched.
        if (_contentItems.isEmpty()) return

        AppLogger.logger.i("Starting playlist with ${_contentItems.size} items (after cancellation) using timestamp-based playback")

        // First item that is neither skipped nor pending; pending items before it are registered.
        var firstIndex = 0
        // Skipped items are ignored and pending items are registered while the scan continues. If
        // every item is skipped or pending, firstIndex stays 0.
        for ((index, item) in _contentItems.withIndex()) {
            if (!isItemSkipped(item)) {
                if (!isItemPending(item)) {
                    firstIndex = index
                    break
                }
                registerPendingItem(item)
            }
        }
        currentIndex.value = firstIndex

        loadContentAtCurrentIndex(firstIndex)

        preloadNextContent()

        playAtScheduledTime()

        startScheduledItemMonitor()

        refreshZoneActiveState()
    }

    /** Timer-based advance for image items in synced mode.
     *  Guard: if pre-trigger already started advance to a different item, skip duplicate. */
    private suspend fun imageDurationCoroutine(
        durationMs: Long,
        item: ZoneContentItem
    ) {
        if (durationMs > 0) {
            delay(durationMs)
        }

        // If pre-trigger already started advance to a DIFFERENT item,
        // skip duplicate advance.
        if (currentVideoId != null && currentVideoId != item.id) {
            val trigger = advertJob
            if (trigger != null && trigger.isActive) {
                AppLogger.logger.w("SYNC: Image duration timer fired but pre-trigger already active for next item - letting pre-trigger handle advance: ${item.title}")
                contentStartTime = null
                timerItemId = null
                return
            }
        }

        AppLogger.logger.d("SYNC: Synchronized image duration expired, advancing: ${item.title}")
        contentStartTime = null
        timerItemId = null

        seekToStart()
    }

    /** Duration timer: wait, then advance. */
    private suspend fun videoDurationCoroutine(
        durationMs: Long,
        capturedIndex: Int,
        item: ZoneContentItem
    ) {
        // A zero or negative duration returns from delay at once.
        delay(durationMs)
        AppLogger.logger.d("Duration expired (${capturedIndex}s), advancing: ${item.title}")
        seekToStart()
    }

    /** Set image in MediaItem mode */
    private suspend fun mediaItemImageCoroutine(item: ZoneContentItem) {
        // Recreate the player on the main thread.
        withContext(Dispatchers.Main) {
            fragileImageDecoderCoroutine(item)
        }
    }

    /** Recreates the player to free the decoder for a multiscreen image. */
    private suspend fun fragileImageDecoderCoroutine(item: ZoneContentItem) {
        recreatePlayer("fragile-decoder multiscreen image — freeing decoder: ${item.title}")
    }

    /** Seek to the schedule position and start playback. */
    private suspend fun scheduleSeekPlayCoroutine(seekMs: Long, item: ZoneContentItem) {
        // With no player, nothing is sought or played.
        player?.let {
            // Targets of 100 ms or less count as the start. The player is rewound only if it is
            // already past 100 ms: seekMs=50 at position 3000 seeks to 0, but at position 40 it
            // does not seek.
            if (seekMs > 100) {
                it.seekTo(seekMs)
                AppLogger.logger.d("SCHEDULE-SYNC: Seeked video to ${seekMs}ms for '${item.title}'")
            } else if (it.currentPosition > 100) {
                it.seekTo(0)
            }
            it.playWhenReady = true
            it.play()
        }
    }

    /** Recreate the player when no video follows the image. */
    private suspend fun noNextVideoCoroutine(item: ZoneContentItem) {
        // Recreate the player on the main thread.
        withContext(Dispatchers.Main) {
            fragileNoNextVideoCoroutine(item)
        }
    }

    private suspend fun fragileNoNextVideoCoroutine(item: ZoneContentItem) {
        recreatePlayer("fragile-decoder no-next-video after image: ${item.title}")
    }

    /** Timer expired: advance to next content */
    private suspend fun scheduleTimerCoroutine(remainingMs: Long, item: ZoneContentItem) {
        delay(remainingMs)
        AppLogger.logger.d("SCHEDULE-SYNC: Timer expired for '${item.title}', advancing with re-derivation")
        contentStartTime = null
        timerItemId = null
        // This is cleared before advanceSynced, so the next item starts with fallbackPlayed false.
        fallbackPlayed = false
        advanceSynced()
    }

}
