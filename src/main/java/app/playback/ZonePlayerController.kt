/*
 * Declares what the rest of the app sees of one zone's player: the zone it plays, read-only flows
 * for its content, playback state and active ExoPlayer, and calls to load, play, advance, pause
 * and release. errorFlow and refreshFlow are mutable, so holders can write them as well as read
 * them.
 */
package app.playback

import androidx.media3.exoplayer.ExoPlayer
import io.brararen.domain.model.Zone
import io.brararen.domain.model.ZoneContentItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Playback controller for a single zone.
 */
interface ZonePlayerController {

    val zone: Zone

    val contentFlow: StateFlow<ZoneContentItem?>
    val syncFlow: StateFlow<ZoneContentItem?>
    val errorFlow: MutableStateFlow<ExoPlayer?>
    val refreshFlow: MutableStateFlow<Int>
    val statusFlow: StateFlow<Boolean>
    val isPlaying: StateFlow<Boolean>
    val state: StateFlow<PlaybackState>
    val currentContent: StateFlow<ZoneContentItem?>
    val activePlayerFlow: StateFlow<ExoPlayer?>
    val playerStateFlow: StateFlow<ExoPlayer?>
    val eventFlow: StateFlow<String?>

    suspend fun play(): Result<Unit>
    suspend fun next(): Result<Unit>
    fun pause(): Result<Unit>
    fun release()

    suspend fun loadContent(): Result<Unit>

    fun clearCache()

    fun setScreenId(contentId: String)

    fun signalHtmlReady()

    fun onMemoryPressure()

    fun isSinglePlayerMode(): Boolean

    fun isActive(): Boolean
}
