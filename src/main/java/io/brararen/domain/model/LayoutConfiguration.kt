/*
 * Immutable layout settings record where every field except updatedAt has a default, so callers
 * need to supply only that timestamp.
 */
package io.brararen.domain.model

import java.time.Instant

data class LayoutConfiguration(
    val id: Int = 1,
    val activeLayoutId: String? = null,
    val errorHandlingMode: ErrorHandlingMode = ErrorHandlingMode.ISOLATE,
    val maxZonesPerLayout: Int = 6,
    val defaultTransitionDurationMs: Long = 300L,
    val updatedAt: Instant
)
