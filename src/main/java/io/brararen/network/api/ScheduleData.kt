/*
 * Holds one schedule's id, priority and optional start and end strings.
 */
package io.brararen.network.api

data class ScheduleData(
    val id: String,
    val startAt: String?,
    val endAt: String?,
    val priority: Int
)
