package app.playback

import kotlinx.coroutines.delay

class DelayedPlayerStop(
    private val player: ZonePlayerImpl
) {
    suspend fun stop() {
        // Waits 600 ms, then pauses, mutes and rewinds the preload player.
        delay(600L)
        player.preloadPlayer?.pause()
        player.preloadPlayer?.volume = 0f
        player.preloadPlayer?.seekTo(0)
    }
}
