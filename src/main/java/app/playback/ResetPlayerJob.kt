package app.playback

import kotlinx.coroutines.delay

/**
 * Pauses, mutes and rewinds the preload player after a short delay.
 */
private suspend fun resetPlayerJob(zonePlayer: ZonePlayerImpl) {
  // Cancellation during this wait skips the reset. A null preloadPlayer makes it a no-op.
  delay(600)
  zonePlayer.preloadPlayer?.apply {
    pause()
    volume = 0f
    seekTo(0)
  }
}
