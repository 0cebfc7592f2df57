/*
 * Holds content, schedule, screen and metadata; the multiscreen display and screen sync parts
 * default to null.
 */
package io.brararen.network.api

data class ScreenDisplayData(
    val contentType: String,
    val content: ContentData,
    val schedule: ScheduleData,
    val screen: ScreenData,
    val metadata: MetadataData,
    val multiscreenDisplay: MultiscreenDisplayData? = null,
    val screenSync: ScreenSyncData? = null
)
