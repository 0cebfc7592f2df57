package io.brararen.domain.model

/**
 * Zone playback state
 */
data class ZonePlaybackState(
    val zoneId: String,
    val currentContentIndex: Int = 0,
    val state: ContentState = ContentState.IDLE,
    val position: Long = 0,
    val duration: Long = 0,
    val bufferedPercentage: Int = 0,
    val error: String? = null
)
