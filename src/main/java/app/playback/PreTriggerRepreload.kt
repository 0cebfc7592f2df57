package app.playback

import androidx.media3.common.MediaItem
import io.brararen.domain.model.ZoneContentItem

/**
 * Re-preload helper: recreates the preloadPlayer and binds the item's
 * media to it, paused and muted at position 0.
 */
fun ZonePlayerImpl.preTriggerRepreload(item: ZoneContentItem) {
    try {
        val capabilities = codecCapabilitiesCollector.getCapabilities()
        // The player is created and published before the URL check. A null URL therefore leaves a
        // fresh, empty player and hasPreload unchanged.
        preloadPlayer = MediaPlayerFactory.createPlayer(
            context = context,
            looping = ready,
            capabilities = capabilities
        ).also { player ->
            preloadPlayerState.value = player
        }

        // Re-setup media item on the fresh player
        val url = item.url ?: return
        val file = mediaCache.getCachedFile(url, true)
        // Same rule as the pre-trigger preload: cached files must exceed 100 bytes.
        val mediaItem = if (file != null && file.exists() && file.length() > 100L) {
            MediaItem.fromUri(file.toURI().toString())
        } else {
            MediaItem.fromUri(url)
        }
        preloadPlayer?.setMediaItem(mediaItem)
        preloadPlayer?.prepare()
        preloadPlayer?.playWhenReady = false
        preloadPlayer?.seekTo(0)
        preloadPlayer?.volume = 0f
        hasPreload = true
        AppLogger.d("SYNC: PRE-TRIGGER re-preload successful for ${item.title}")
    } catch (e: Exception) {
        AppLogger.e(e, "SYNC: PRE-TRIGGER re-preload failed for ${item.title}")
        hasPreload = false
    }
}
