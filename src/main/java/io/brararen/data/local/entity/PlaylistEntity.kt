/*
 * Immutable playlist record with active, loop and shuffle flags, Date timestamps and a nullable
 * lastPlayedAt.
 */
package io.brararen.data.local.entity

import java.util.Date

data class PlaylistEntity(
    val id: String,
    val name: String,
    val description: String?,
    val isActive: Boolean,
    val loopEnabled: Boolean,
    val shuffleEnabled: Boolean,
    val createdAt: Date,
    val updatedAt: Date,
    val lastPlayedAt: Date?
)
