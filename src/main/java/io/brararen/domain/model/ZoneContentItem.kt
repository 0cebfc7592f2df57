package io.brararen.domain.model

import java.time.Instant

/**
 * Zone-specific content item
 */
data class ZoneContentItem(
    val id: String,
    val zoneId: String,
    val type: ContentItemType,
    val contentId: String? = null,
    val duration: Int? = null,
    val order: Int,
    val title: String? = null,
    val url: String? = null,
    val mimeType: String? = null,
    val isMultiscreen: Boolean = false,
    val multiscreenSettings: MultiscreenSettings? = null,
    val container: Container? = null,
    val filename: String? = null,
    val indexPath: String? = null,
    val localHtmlPath: String? = null,
    val version: String? = null,
    val fit: FitMode? = null,
    val scheduledTime: Long? = null,
    val scheduledTimes: List<ScheduledTimeSlot>? = null,
    val deliveryMode: DeliveryMode = DeliveryMode.OFFLINE_FULL,
    val timeoutMs: Int? = null,
    val refreshIntervalMs: Long? = null,
    val headers: Map<String, String>? = null,
    val createdAt: Instant
)
