/*
 * Playlist entry with optional content and its own schedule rules; by default it has order 0,
 * duration 10 and is single-screen.
 */
package io.brararen.domain.model

data class PlaylistItemSchedule(
    val id: Int,
    val order: Int = 0,
    val duration: Int = 10,
    val contentId: Int? = null,
    val contentType: String? = null,
    val isMultiscreen: Boolean = false,
    val schedules: List<ItemScheduleRule> = emptyList(),
)
