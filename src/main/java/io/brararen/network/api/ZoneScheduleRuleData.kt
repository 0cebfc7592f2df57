/*
 * Describes one zone scheduling rule; every field has a default, so any subset may be given, with
 * timezone falling back to UTC.
 */
package io.brararen.network.api

data class ZoneScheduleRuleData(
    val id: Int? = null,
    val startTime: String? = null,
    val endTime: String? = null,
    val daysOfWeek: List<Int>? = null,
    val recurrenceType: String? = null,
    val recurrenceSettings: Map<String, Any>? = null,
    val timezone: String = "UTC",
    val priority: Int = 0,
    val isActive: Boolean = true,
    val startDate: String? = null,
    val endDate: String? = null
)
