package io.brararen.network.api

/**
 * Multiscreen information
 */
data class MultiscreenDisplayData(
    val displayId: Int,
    val isPrimaryScreen: Boolean,
    val position: Int? = null,
    val screenCount: Int? = null,
    val primaryScreenId: Int? = null,
    val layoutType: String? = null,
    val gridRow: Int? = null,
    val gridColumn: Int? = null
)
