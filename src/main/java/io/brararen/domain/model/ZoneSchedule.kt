/*
 * Immutable zone record whose playlist and schedule rules are optional, with zIndex defaulting to
 * 0.
 */
package io.brararen.domain.model

data class ZoneSchedule(
    val id: Int,
    val name: String,
    val zIndex: Int = 0,
    val playlistId: Int? = null,
    val schedules: List<ItemScheduleRule> = emptyList()
)
