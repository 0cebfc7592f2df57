/*
 * Holds one zone content item as immutable values; the multiscreen settings, container, scheduled
 * times and headers are kept as raw JSON strings, not typed objects.
 */
package io.brararen.data.local.entity

/**
 * Callers must pass the first nine fields and createdAt, even if only as null; the other fields
 * default to null, or false for isMultiscreen.
 */
data class ZoneContentItemEntity(
    val id: String,
    val zoneId: String,
    val type: String,
    val contentId: String?,
    val duration: Int?,
    val order: Int,
    val title: String?,
    val url: String?,
    val mimeType: String?,
    val isMultiscreen: Boolean = false,
    val multiscreenSettingsJson: String? = null,
    val containerJson: String? = null,
    val filename: String? = null,
    val indexPath: String? = null,
    val localHtmlPath: String? = null,
    val version: String? = null,
    val fit: String? = null,
    val scheduledTime: Long? = null,
    val scheduledTimesJson: String? = null,
    val deliveryMode: String? = null,
    val timeoutMs: Int? = null,
    val refreshIntervalMs: Long? = null,
    val headersJson: String? = null,
    val createdAt: Long
)
