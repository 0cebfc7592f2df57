package app.playback

import io.brararen.domain.model.ZoneContentItem
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import timber.log.Timber

private class AdvertItemLoadCoroutine(
    private val player: ZonePlayerImpl,
    private val advertDelayMs: Long,
    private val durationRef: Ref.LongRef,
    private val completedFlag: Ref.BooleanRef,
    private val item: ZoneContentItem) {

    suspend fun run() {
        Timber.d("Preloading next item at timer start")
        player.preloadNextContent()
        // Remaining time is read once here; later changes to durationRef don't affect this run.
        val remainingMs = durationRef.element
        // Advances early by advertDelayMs. E.g. 10000 ms remaining with a 2000 ms delay seeks at
        // 8000 ms, then waits the last 2000 ms.
        if (advertDelayMs > 0 && remainingMs > advertDelayMs) {
            delay(remainingMs - advertDelayMs)
            Timber.d("Calling next() early for HTML loading")
            player.seekToStart()
            // Set so the check after the final delay does not seek a second time.
            completedFlag.element = true
            delay(advertDelayMs)
        } else {
            delay(remainingMs)
        }
        if (!completedFlag.element) {
            Timber.d("Item duration expired (${item.duration}s), advancing to next")
            player.contentStartTime = null
            player.seekToStart()
        } else if (completedFlag.element) {
            Timber.d("Item duration expired, next() already called early")
            player.contentStartTime = null
        } else {
            Timber.d("Item duration expired but multiscreen pending, not advancing")
            player.contentStartTime = null
        }
    }
}
