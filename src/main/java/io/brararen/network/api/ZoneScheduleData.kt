/*
 * Schedule record whose omitted fields default to z-order zero, no playlist and an empty rule
 * list.
 */
package io.brararen.network.api

data class ZoneScheduleData(
    val id: Int,
    val name: String,
    val zIndex: Int = 0,
    val playlistId: Int? = null,
    val schedules: List<ItemScheduleRuleData> = emptyList(),
)
