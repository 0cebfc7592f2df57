/*
 * Immutable snapshot of one screen's schedule: identity, version and hash, server time in Unix
 * milliseconds, a rule list, and playlist and layout maps keyed by string.
 */
package io.brararen.domain.model

data class ScheduleGraph(
    val screenId: Int,
    val screenName: String,
    val version: Int = 0,
    val cacheHash: String = "",
    val serverTimeUnixMs: Long = 0,
    val screenSchedules: List<ScreenScheduleRule> = emptyList(),
    val playlists: Map<String, PlaylistSchedule> = emptyMap(),
    val layouts: Map<String, LayoutSchedule> = emptyMap()
)
