/*
 * Groups a screen's schedule rules, playlists and layouts with version data; all fields but
 * screenId and screenName have defaults, and the lists default to empty.
 */
package io.brararen.network.api

data class ScheduleGraphData(
    val screenId: Int,
    val screenName: String,
    val version: Int = 0,
    val cacheHash: String = "",
    val serverTimeUnixMs: Long = 0,
    val screenSchedules: List<ScreenScheduleRuleData> = emptyList(),
    val playlists: List<PlaylistScheduleData> = emptyList(),
    val layouts: List<LayoutScheduleData> = emptyList(),
    val metadata: ScheduleMetadataData? = null,
)
