package app.playback

import androidx.media3.common.Player
import kotlinx.coroutines.delay

// After a short delay, pause, mute and rewind both players
internal suspend fun ZonePlayerImpl.performAdvertLoadImpl() {
    // If the caller is cancelled during this 600 ms wait, none of the players are reset.
    delay(600L)
    val primary: Player? = primaryPlayer
    primary?.pause()
    primaryPlayer?.volume = 0.0f
    primaryPlayer?.seekTo(0L)
    secondaryPlayer?.pause()
    secondaryPlayer?.volume = 0.0f
    secondaryPlayer?.seekTo(0L)
}
