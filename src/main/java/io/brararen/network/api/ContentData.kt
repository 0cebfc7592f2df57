package io.brararen.network.api

/**
 * Content configuration data - supports layouts, slideshows, templates and rich media types.
 */
data class ContentData(
    // Basic content fields
    val id: Any?,
    val name: String?,
    val resolutionWidth: Int?,
    val resolutionHeight: Int?,
    val rotation: Int? = null,
    val zones: List<ZoneData>?,

    // Content type
    val type: String?,

    // For slideshow content
    val items: List<ContentItemData>?,

    // For zone-based templates
    val zoneTemplates: ZoneTemplatesData?,

    // === Rich Media Fields ===
    val title: String?,
    val duration: Int?,
    val contentType: String?,
    val mime: String?,
    val url: String?,
    val filename: String?,
    val size: String?,
    val dimensions: String?,

    val indexPath: String? = null,
    val version: String? = null,
    val fit: String? = null,

    // === Multiscreen ===
    val isMultiscreen: Boolean = false,
    val multiscreenSettings: MultiscreenSettingsData? = null,

    // === Web delivery ===
    val deliveryMode: String? = null,
    val timeoutMs: Int? = null,
    val refreshIntervalMs: Long? = null,
    val headers: Map<String, String>? = null
)
