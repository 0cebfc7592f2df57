package io.brararen.network.api

/**
 * Layout data for scheduling
 */
data class LayoutScheduleData(
    val id: Int,
    val name: String,
    val version: Int = 0,
    val zones: List<ZoneScheduleData> = emptyList()
)
