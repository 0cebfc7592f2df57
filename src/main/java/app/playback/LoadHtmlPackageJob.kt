package app.playback

import io.brararen.domain.model.ZoneContentItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Stops and clears the ExoPlayer after a short delay when an HTML package item is shown.
 */
internal suspend fun loadHtmlPackageJob(zonePlayer: ZonePlayerImpl, item: ZoneContentItem) {
  // If cancelled during this wait, the player is left untouched.
  delay(500)

  // Stop and clear ExoPlayer on the main thread
  withContext(Dispatchers.Main + NonCancellable) {
    zonePlayer.player?.stop()
    zonePlayer.player?.clearMediaItems()
    logger.d("Stopped and cleared ExoPlayer for HTML display on Allwinner device: ${item.title}")
  }
}
