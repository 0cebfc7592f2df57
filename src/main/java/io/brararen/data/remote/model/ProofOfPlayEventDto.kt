package io.brararen.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * Proof of Play event DTO for API payload
 */
data class ProofOfPlayEventDto(
    @SerializedName("event_id")
    val eventId: String,
    
    @SerializedName("zone_id")
    val zoneId: String?,
    
    @SerializedName("content_id")
    val contentId: String,
    
    @SerializedName("content_title")
    val contentTitle: String?,
    
    @SerializedName("content_url")
    val contentUrl: String?,
    
    @SerializedName("mime_type")
    val mimeType: String?,
    
    @SerializedName("started_at")
    val startedAt: String,
    
    @SerializedName("ended_at")
    val endedAt: String?,
    
    @SerializedName("duration_seconds")
    val durationSeconds: Int?,
    
    @SerializedName("event_type")
    val eventType: String
)
