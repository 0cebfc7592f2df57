/*
 * Immutable value holder for multiscreen layout settings, combining a required total scale with a
 * list of per-screen configurations and optional scale, offset, grid, rotation and size fields.
 */
package io.brararen.network.api

/**
 * Only totalScale must be supplied; screens defaults to an empty list and every remaining field
 * defaults to null, so callers must handle absent values.
 */
data class MultiscreenSettingsData(
    val totalScale: Float,
    val screens: List<ScreenConfigData> = emptyList(),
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
