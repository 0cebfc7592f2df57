/*
 * Holds a layout's metadata and zones. Its size helpers fall back to the screen's dimensions when
 * no resolution is set.
 */
package io.brararen.domain.model

import java.time.Instant

/**
 * Layout data model
 */
data class Layout(
    val id: String,
    val name: String,
    val description: String? = null,
    val resolutionWidth: Int? = null,
    val resolutionHeight: Int? = null,
    val rotation: Int? = null,
    val version: String? = null,
    val enableDebugging: Boolean = false,
    val captureErrorLogs: Boolean = false,
    val zones: List<Zone> = emptyList(),
    val isActive: Boolean = false,
    val createdAt: Instant,
    val updatedAt: Instant
) {
    /**
     * Example: a null resolutionWidth with screenWidth 1920 gives 1920, while a resolutionWidth of
     * 1280 gives 1280.
     */
    fun effectiveWidth(screenWidth: Int): Int = resolutionWidth ?: screenWidth
    /**
     * Height falls back to screenHeight the same way.
     */
    fun effectiveHeight(screenHeight: Int): Int = resolutionHeight ?: screenHeight
}
