/*
 * Describes content placement on a screen: position, string offsets with optional pixel offsets,
 * scale, and optional content and screen sizes.
 */
package io.brararen.network.api

data class ScreenConfigData(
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
