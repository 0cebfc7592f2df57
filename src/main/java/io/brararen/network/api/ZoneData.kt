/*
 * Describes one zone: its placement and size as strings, its stacking order and transition
 * settings, an optional viewport, and content items and schedule rules that may be null.
 */
package io.brararen.network.api

data class ZoneData(
    val id: Any,
    val name: String,
    val x: String,
    val y: String,
    val width: String,
    val height: String,
    val zIndex: Int,
    val transitionType: String?,
    val transitionDuration: Int,
    val viewport: ViewportData?,
    val items: List<ContentItemData>? = null,
    val schedules: List<ZoneScheduleRuleData>? = null,
)
