package io.brararen.domain.model

/**
 * Represents a screen's membership in a synchronized playback group.
 */
data class ScreenSyncInfo(
    val syncId: Int,
    val isPrimary: Boolean,
    val primaryScreenId: Int? = null,
    val syncMode: String? = null,
    val screenCount: Int? = null,
    val memberScreenIds: List<Int>? = null,
    val scheduleStartTimeMs: Long? = null
)
