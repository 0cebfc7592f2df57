package io.brararen.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Layout configuration entity
 * Stores the active layout and error handling configuration
 */
@Entity(tableName = "layout_configuration")
data class LayoutConfigurationEntity(
    @PrimaryKey
    val id: Int = 1, // Singleton - only one configuration

    val activeLayoutId: String?, // Currently active layout

    val errorHandlingMode: String,

    val maxZonesPerLayout: Int,

    val defaultTransitionDurationMs: Long,

    val updatedAt: Long
)
