/*
 * Holds one set of multiscreen layout values. Only totalScale must be given: the screen list
 * defaults to empty, and every other scale, grid, rotation, size and offset value defaults to
 * null.
 */
package io.brararen.domain.model

/**
 * Offsets come in two forms: offsetX and offsetY as strings, and offsetXPx and offsetYPx as Int
 * values.
 */
data class MultiscreenSettings(
    val totalScale: Float,
    val screens: List<ScreenConfig> = emptyList(),
    val scale: Float? = null,
    val scaleX: Float? = null,
    val scaleY: Float? = null,
    val offsetX: String? = null,
    val offsetY: String? = null,
    val position: Int? = null,
    val gridAspectRatio: Float? = null,
    val gridWidth: Int? = null,
    val gridHeight: Int? = null,
    val rotation: Int? = null,
    val contentWidth: Int? = null,
    val contentHeight: Int? = null,
    val offsetXPx: Int? = null,
    val offsetYPx: Int? = null,
    val screenWidth: Int? = null,
    val screenHeight: Int? = null
)
