package io.brararen.network.api

/**
 * Schedule rule for a layout item
 */
data class ItemScheduleRuleData(
    val id: Int,
    val startTime: String? = null,
    val endTime: String? = null,
    val daysOfWeek: List<Int>? = null,
    val recurrenceType: String? = null,
    val recurrenceSettings: Map<String, Any>? = null,
    val timezone: String = "UTC",
    val priority: Int = 0,
    val startDate: String? = null,
    val endDate: String? = null
)
