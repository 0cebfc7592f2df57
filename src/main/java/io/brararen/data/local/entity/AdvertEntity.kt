/*
 * Defines the Room table "adverts", where each row ties one playlist to one media asset. Both
 * foreign keys cascade, so deleting a playlist or media asset also deletes its adverts. The
 * indexes on playlistId, mediaAssetId and order support lookups and sorting on those columns.
 */
package io.brararen.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.Date

/**
 * Entity Room pour les publicités
 */
@Entity(
    tableName = "adverts",
    foreignKeys = [
        ForeignKey(
            entity = PlaylistEntity::class,
            parentColumns = ["id"],
            childColumns = ["playlistId"],
            onDelete = ForeignKey.CASCADE
        ),
        ForeignKey(
            entity = MediaAssetEntity::class,
            parentColumns = ["id"],
            childColumns = ["mediaAssetId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [
        Index(value = ["playlistId"]),
        Index(value = ["mediaAssetId"]),
        Index(value = ["order"])
    ]
)
/**
 * Room can store the Date fields only through a type converter for java.util.Date.
 */
data class AdvertEntity(
    @PrimaryKey
    val id: String,
    val playlistId: String,
    val title: String,
    val description: String?,
    val mediaAssetId: String,
    val duration: Long,
    val order: Int,
    val isEnabled: Boolean,
    val startDate: Date?,
    val endDate: Date?,
    val createdAt: Date,
    val updatedAt: Date
)
