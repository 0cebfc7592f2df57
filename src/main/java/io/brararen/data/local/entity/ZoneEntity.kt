package io.brararen.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A zone of a layout; deleting the layout deletes its zones.
 */
@Entity(
    tableName = "zones",
    foreignKeys = [ForeignKey(
        entity = LayoutEntity::class,
        parentColumns = ["id"],
        childColumns = ["layoutId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index(value = ["layoutId"])]
)
data class ZoneEntity(
    @PrimaryKey
    val id: String,
    val layoutId: String,
    val name: String,
    val xPercent: Float,
    val yPercent: Float,
    val widthPercent: Float,
    val heightPercent: Float,
    val zIndex: Int,
    val transitionType: String,
    val transitionDurationMs: Long,
    val allowOffscreen: Boolean,
    val order: Int,
    val schedulesJson: String?,
    val createdAt: Long,
    val updatedAt: Long
)
