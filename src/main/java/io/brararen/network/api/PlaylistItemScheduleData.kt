/*
 * Immutable description of one playlist entry together with its schedule rules.
 */
package io.brararen.network.api

/**
 * Omitted fields default to order 0, duration 10, non-multiscreen and no schedule rules.
 */
data class PlaylistItemScheduleData(
    val id: Int,
    val order: Int = 0,
    val duration: Int = 10,
    val contentId: Int? = null,
    val contentType: String? = null,
    val isMultiscreen: Boolean = false,
    val schedules: List<ItemScheduleRuleData> = emptyList()
)
