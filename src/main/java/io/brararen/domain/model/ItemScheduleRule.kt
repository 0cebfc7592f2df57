/*
 * Describes one scheduling rule with optional time, day and date bounds. Unset fields stay null,
 * the timezone defaults to UTC, priority to 0 and active to true.
 */
package io.brararen.domain.model

data class ItemScheduleRule(
    val id: Int,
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
