package app.playback

import androidx.media3.common.MediaItem
import io.brararen.domain.model.ZoneContentItem

fun ZonePlayerImpl.preTriggerPreload(item: ZoneContentItem) {
    try {
        // A null URL returns early and leaves hasPreload and outgoingPrepared unchanged.
        val url = item.url ?: return

        // Check cache first
        val file = mediaCache.getCachedFile(url, true)
        // The cached file is used only if it exists and is over 100 bytes. Anything smaller falls
        // back to the network URL.
        val mediaItem = if (file != null && file.exists() && file.length() > 100L) {
            AppLogger.d("SYNC: PRE-TRIGGER preloading primary video from cache: ${item.title}")
            MediaItem.fromUri(file.toURI().toString())
        } else {
            AppLogger.d("SYNC: PRE-TRIGGER preloading primary video from network: ${item.title}")
            MediaItem.fromUri(url)
        }

        // Reuse existing preloadPlayer if available, otherwise recreate it where possible.
        val existingPlayer = preloadPlayer
        // Only this check uses the captured value. The later calls re-read preloadPlayer and are
        // skipped if it is null by then.
        if (existingPlayer != null) {
            // preloadPlayer still alive — just re-bind the new media item
            existingPlayer.stop()
            preloadPlayer?.clearMediaItems()
            preloadPlayer?.setMediaItem(mediaItem)
            preloadPlayer?.prepare()
            // The player buffers paused, at position 0 and muted, so nothing plays until it is
            // switched in.
            preloadPlayer?.playWhenReady = false
            preloadPlayer?.seekTo(0)
            preloadPlayer?.volume = 0f
            hasPreload = true
            AppLogger.d("SYNC: PRE-TRIGGER primary video preloaded in preloadPlayer: ${item.title}")
        } else if (ZonePlayerImpl.isAllwinnerDevice() || isLowRamDevice()) {
            // Low-RAM/Allwinner devices: skip preloading entirely.
            outgoingPrepared = false
            hasPreload = false
            AppLogger.d("SYNC: PRE-TRIGGER primary video NOT preloaded (low-RAM/Allwinner — avoiding buffer exhaustion): ${item.title}")
        } else {
            // preloadPlayer is null — recreate it when more than one decoder is available
            val maxDecodersRecreate = codecCapabilitiesCollector.getCapabilities().maxConcurrentDecoders
            // Recreation needs more than one concurrent decoder. At 1, nothing is preloaded and
            // hasPreload stays false.
            if (maxDecodersRecreate > 1) {
                AppLogger.w("SYNC: PRE-TRIGGER preloadPlayer was null on non-low-RAM device (maxConcurrent=$maxDecodersRecreate) — recreating for ${item.title}")
                // Publishing to preloadPlayerState keeps the observed state in step with the new
                // player.
                preloadPlayer = MediaPlayerFactory.createPlayer(context, ready, codecCapabilitiesCollector.getCapabilities()).also { player ->
                    preloadPlayerState.value = player
                }
                preloadPlayer?.setMediaItem(mediaItem)
                preloadPlayer?.prepare()
                preloadPlayer?.playWhenReady = false
                preloadPlayer?.seekTo(0)
                preloadPlayer?.volume = 0f
                hasPreload = true
                AppLogger.d("SYNC: PRE-TRIGGER primary video preloaded in recreated preloadPlayer: ${item.title}")
            } else {
                AppLogger.w("SYNC: PRE-TRIGGER preloadPlayer null and maxConcurrent=1 — cannot preload: ${item.title}")
                hasPreload = false
            }
        }
    } catch (e: Exception) {
        // Any exception leaves both hasPreload and outgoingPrepared false.
        AppLogger.e(e, "SYNC: PRE-TRIGGER failed to preload primary video: ${item.title}")
        hasPreload = false
        outgoingPrepared = false // Reset outgoingPrepared on preload failure
    }
}
