/*
 * Immutable layout record with a nullable resolution, rotation and version, and its timestamps
 * kept as Long values.
 */
package io.brararen.data.local.entity

data class LayoutEntity(
    val id: String,
    val name: String,
    val description: String?,
    val resolutionWidth: Int?,
    val resolutionHeight: Int?,
    val rotation: Int? = null,
    val version: String? = null,
    val isActive: Boolean,
    val createdAt: Long,
    val updatedAt: Long
)
