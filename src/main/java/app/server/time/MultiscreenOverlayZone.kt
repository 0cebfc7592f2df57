package app.server.time

import io.brararen.domain.model.ZoneContentItem
import java.time.Instant
import kotlin.time.Duration

/**
 * MultiscreenOverlayZone - Represents a content overlay shown for a limited time
 */
data class MultiscreenOverlayZone(

    val id: String,
    val content: ZoneContentItem,
    val zIndex: Int, // Overlay priority
    val startTime: Instant,
    val duration: Duration,
    val isActive: Boolean,
    val createdAt: Instant
)
