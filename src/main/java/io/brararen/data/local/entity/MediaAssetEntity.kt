/*
 * Immutable record of one media asset that pairs its remote url and file metadata with optional
 * local cache fields and Date timestamps.
 */
package io.brararen.data.local.entity

import java.util.Date

data class MediaAssetEntity(
    val id: String,
    val url: String,
    val type: String,
    val fileName: String,
    val fileSize: Long,
    val mimeType: String,
    val width: Int?,
    val height: Int?,
    val duration: Long?,
    val thumbnailUrl: String?,
    val localPath: String?,
    val isCached: Boolean,
    val checksum: String?,
    val createdAt: Date,
    val updatedAt: Date
)
