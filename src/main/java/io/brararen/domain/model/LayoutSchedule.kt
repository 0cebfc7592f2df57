/*
 * Immutable schedule record that names a layout and lists its zone schedules, with no zones and
 * version 0 by default.
 */
package io.brararen.domain.model

data class LayoutSchedule(
    val id: Int,
    val name: String,
    val version: Int = 0,
    val zones: List<ZoneSchedule> = emptyList()
)
