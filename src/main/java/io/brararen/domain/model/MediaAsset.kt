package io.brararen.domain.model

import java.util.Date

data class MediaAsset(
    val id: String,
    val url: String,
    val type: MediaType,
    val fileName: String,
    val fileSize: Long, // in bytes
    val mimeType: String,
    val width: Int? = null,
    val height: Int? = null,
    val duration: Long? = null,
    val thumbnailUrl: String? = null,
    val localPath: String? = null,
    val isCached: Boolean = false,
    val checksum: String? = null,
    val fit: FitMode? = null,
    val createdAt: Date,
    val updatedAt: Date
) {
    /**
     * Gets the file size in a human-readable format
     */
    fun getFormattedFileSize(): String {
        // Integer division truncates, so 1536 bytes shows as "1 KB" and 1.9 GB shows as "1 GB".
        return when {
            fileSize < 1024 -> "$fileSize B"
            fileSize < 1024 * 1024 -> "${fileSize / 1024} KB"
            fileSize < 1024 * 1024 * 1024 -> "${fileSize / (1024 * 1024)} MB"
            else -> "${fileSize / (1024 * 1024 * 1024)} GB"
        }
    }
    
    /**
     * Checks if the asset has a usable cached local path or a non-blank URL
     */
    fun isAvailable(): Boolean {
        // && binds tighter than ||, so a non-blank url alone makes the asset available even when
        // it is not cached.
        return isCached && !localPath.isNullOrBlank() || !url.isNullOrBlank()
    }
    
    /**
     * Gets the playback source (prefers cached local path)
     */
    fun getPlaybackSource(): String {
        // A cached asset whose localPath is blank falls back to url.
        return if (isCached && !localPath.isNullOrBlank()) {
            localPath
        } else {
            url
        }
    }
    
    /**
     * Validates if the asset has the required properties for its type
     */
    fun isValid(): Boolean {
        return when (type) {
            MediaType.IMAGE -> !url.isNullOrBlank() && mimeType.startsWith("image/")
            MediaType.VIDEO -> !url.isNullOrBlank() && mimeType.startsWith("video/") && duration != null
            MediaType.ADVERT -> !url.isNullOrBlank() && (mimeType.startsWith("text/html") || mimeType == "application/x-advert")
            // Unlike ADVERT's prefix check, "text/html" must match exactly here, so a value with a
            // charset parameter fails.
            MediaType.HTML_PACKAGE -> !url.isNullOrBlank() && (mimeType == "application/zip" || mimeType == "text/html")
            MediaType.WEB_PAGE -> !url.isNullOrBlank()
        }
    }
}
