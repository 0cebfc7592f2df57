package app.playback

import androidx.media3.common.MediaItem
import io.brararen.domain.model.ZoneContentItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Fragile-device recovery: 3.5 s after play, if the current video is still not playing,
 * reports the stall once per item and re-primes the player with a fresh media item.
 */
internal suspend fun ZonePlayerImpl.fragileStallWatchdog(item: ZoneContentItem, itemId: String) {
    delay(3500)
    if (currentItemFlow.value?.id != itemId) return
    if (contentKey == itemId) return
    if (player?.isPlaying == true) return
    // Recovery runs only when a timer targets this item or the player is initialized.
    val expectingPlayback = timerItemId == itemId || initialized
    if (!expectingPlayback) return
    contentKey = itemId
    AppLogger.w("FRAGILE-STALL: Video '${item.title}' not rendering after play — forcing codec reset")
    errorLog.captureError(
        Exception("Video stalled on frozen first frame (fragile decoder): ${item.title}"),
        "video_freeze_recovery",
        "Zone: ${zone.id}, Content: ${item.title}, playWhenReady=${player?.playWhenReady}, playerState=${player?.playbackState}",
        true,
    )
    // Player calls run on Main, and NonCancellable keeps cancellation from interrupting the
    // re-prime partway.
    withContext(Dispatchers.Main + NonCancellable) {
        if (currentItemFlow.value?.id != itemId) return@withContext
        val url = item.url ?: return@withContext
        val cached = mediaCache.getFile(url, true)
        // The cached file is used only if it exists and exceeds 100 bytes; otherwise the URL
        // streams.
        val mediaItem = if (cached != null && cached.exists() && cached.length() > 100)
            MediaItem.fromUri(cached.toURI().toString()) else MediaItem.fromUri(url)
        player?.setMediaItem(mediaItem)
        player?.playWhenReady = true
        player?.prepare()
        player?.play()
    }
}
