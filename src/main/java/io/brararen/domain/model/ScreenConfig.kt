/*
 * Holds one screen's placement settings: a position, text offsets and a scale, plus optional pixel
 * offsets and content and screen sizes that stay null unless given.
 */
package io.brararen.domain.model

data class ScreenConfig(
    val position: Int,
    val offsetX: String,
    val offsetY: String,
    val scale: Float,
    val contentWidth: Int? = null,
    val contentHeight: Int? = null,
    val offsetXPx: Int? = null,
    val offsetYPx: Int? = null,
    val screenWidth: Int? = null,
    val screenHeight: Int? = null
)
