package app.playback

import io.brararen.domain.model.ZoneContentItem
import java.time.Instant

/**
 * The overlay a video-wall display shows, as held in WebSocketOverlayManager.activeOverlay.
 */
data class OverlayDisplayState(
    val content: ZoneContentItem,
    val startTime: Instant,
    val endTime: Instant,
    val duration: Long,
    val isPrimaryDevice: Boolean,
    val isVisible: Boolean
)
