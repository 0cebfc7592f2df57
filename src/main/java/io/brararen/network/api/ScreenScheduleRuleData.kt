package io.brararen.network.api

/**
 * 屏幕日程规则
 */
data class ScreenScheduleRuleData(
    val id: Int,
    val name: String? = null,
    val type: String,
    val playlistId: Int? = null,
    val layoutId: Int? = null,
    val priority: Int = 0,
    val isException: Boolean = false,
    val isFallback: Boolean = false,
    val isActive: Boolean = true,
    val startDate: String? = null,
    val endDate: String? = null,
    val startTime: String? = null,
    val endTime: String? = null,
    val daysOfWeek: List<Int>? = null,
    val recurrenceType: String? = null,
    val recurrenceSettings: Map<String, Any>? = null,
    val timezone: String = "UTC",
    val sortOrder: Int = 0,
)
