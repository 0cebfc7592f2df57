package io.brararen.network.api

/**
 * 屏幕同步数据
 */
data class ScreenSyncData(
    val syncId: Int,
    val name: String? = null,
    val isPrimary: Boolean = false,
    val primaryScreenId: Int? = null,
    val syncMode: String? = null,
    val screenCount: Int? = null,
    val memberScreenIds: List<Int>? = null,
    val scheduleStartTimeMs: Long? = null,
)
