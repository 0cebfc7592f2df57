package app.playback

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body used by the video resolution check: runs the player's
 * suspend step and discards its result.
 */
internal class ResolutionCheckCoroutine2(
    private val player: ZonePlayerImpl
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The scope is unused. This only runs the player's seekToStart step.
        player.seekToStart()
    }
}
