package app.playback

import io.brararen.domain.model.ZoneContentItem
import kotlinx.coroutines.delay

/**
 * Restarts the switch timer for an HTML package item after a delay,
 * if the error state is still set and multiscreen playback has not started.
 */
private suspend fun delayedHtmlRestartJob(zonePlayer: ZonePlayerImpl, item: ZoneContentItem) {
  delay(1000)
  // Re-check state in case it recovered
  if (zonePlayer._errorState.value && !zonePlayer.multiscreenPlayStarted) {
    // The timer fires 500 ms after the player's clock reads now, not immediately.
    val startAtMs = zonePlayer.clock.now() + 500
    zonePlayer.startSwitchTimer(item, startAtMs)
  }
}
