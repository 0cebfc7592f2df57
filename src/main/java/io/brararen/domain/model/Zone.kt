package io.brararen.domain.model

import android.graphics.RectF
import java.time.Instant

/**
 * Zone - an area in the layout where content is played
 */
data class Zone(
    val id: String,
    val layoutId: String,
    val name: String,
    // Position as percentages
    val xPercent: Float,
    val yPercent: Float,
    val widthPercent: Float,
    val heightPercent: Float,
    val zIndex: Int,
    // Content
    val contentItems: List<ZoneContentItem> = emptyList(),
    val transitionType: TransitionType = TransitionType.FADE,
    val transitionDurationMs: Long = 300,
    val allowOffscreen: Boolean = false,
    val order: Int = 0,
    // Schedules
    val schedules: List<ItemScheduleRule> = emptyList(),
    val createdAt: Instant,
    val updatedAt: Instant
) {
    /**
     * Calculate the area as a fraction of total screen area
     */
    val area: Float
        get() = widthPercent * heightPercent

    /**
     * Get aspect ratio
     */
    val aspectRatio: Float
        get() = widthPercent / heightPercent

    /**
     * Check if zone is positioned off screen (extends beyond edges)
     */
    val isOffscreen: Boolean
        get() = (xPercent + widthPercent > 1.0f) || (yPercent + heightPercent > 1.0f)

    /**
     * Calculate actual pixel bounds for a given screen size
     */
    fun bounds(screenWidth: Int, screenHeight: Int): RectF {
        // Fields are fractions of the screen, matching isOffscreen's 1.0 limit. For example, width
        // 1920 with x 0.25 and width 0.5 gives left 480 and right 1440. No clamping is done, so
        // offscreen zones get right or bottom edges beyond the screen size.
        return RectF(
            screenWidth * xPercent,
            screenHeight * yPercent,
            screenWidth * (xPercent + widthPercent),
            screenHeight * (yPercent + heightPercent)
        )
    }
}
