/*
 * Records one playback of content in a screen zone; the end time and duration may be null.
 */
package io.brararen.domain.model

import java.time.Instant

/**
 * createdAt is read from Instant.now() at each construction, and new events start unsynced.
 */
data class ProofOfPlayEvent(
    val id: String,
    val screenId: String,
    val zoneId: String,
    val contentId: String,
    val contentTitle: String?,
    val contentUrl: String?,
    val mimeType: String?,
    val startedAt: Instant,
    val endedAt: Instant?,
    val durationSeconds: Int?,
    val eventType: ProofOfPlayEventType,
    val synced: Boolean = false,
    val syncedAt: Instant? = null,
    val createdAt: Instant = Instant.now(),
)
