package io.brararen.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Indexed columns make lookups by sync state, by creation time and per screen by creation time
 * cheaper as rows accumulate.
 */
@Entity(
    tableName = "proof_of_play_events",
    indices = [Index(value = ["synced"]), Index(value = ["createdAt"]), Index(value = ["screenId", "createdAt"])]
)
/**
 * New rows start unsynced; createdAt is taken when the object is built, not when it is inserted.
 */
data class ProofOfPlayEventEntity(
    @PrimaryKey
    val id: String,
    val screenId: String,
    val zoneId: String,
    val contentId: String,
    val contentTitle: String?,
    val contentUrl: String?,
    val mimeType: String?,
    val startedAt: Long,
    val endedAt: Long?,
    val durationSeconds: Int?,     // seconds contenido reproducido
    val eventType: String,
    val synced: Boolean = false,
    val syncedAt: Long? = null,
    val createdAt: Long = System.currentTimeMillis()
)
