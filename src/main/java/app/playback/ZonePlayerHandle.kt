/*
 * Declares the player for a whole layout: flows for the loaded layout, its zone players keyed by
 * id, their states and the active zone ids, plus suspending calls that load a layout and play,
 * pause, release or rebuild multiscreen across all zones.
 */
package app.playback

import io.brararen.domain.model.Layout
import kotlinx.coroutines.flow.StateFlow

/**
 * Controls playback of a layout and exposes its observable state.
 */
interface ZonePlayerHandle {

    // ── Observable State ──────────────────────────────────────────────────────

    val currentLayout: StateFlow<Layout?>

    val zonePlayers: StateFlow<Map<String, ZonePlayerController>>

    val zoneStates: StateFlow<Set<PlaybackState>>

    val playbackState: StateFlow<MultiZonePlaybackState>

    val activeZoneIdsState: StateFlow<Set<String>>

    // ── Suspend Operations ────────────────────────────────────────────────────

    suspend fun playAll(): Result<Unit>

    suspend fun pauseAll(): Result<Unit>

    suspend fun releaseAll()

    suspend fun reinitializeMultiscreen()

    suspend fun loadLayout(layout: Layout): Result<Unit>
}
