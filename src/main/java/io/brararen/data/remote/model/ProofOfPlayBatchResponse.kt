package io.brararen.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * Proof of Play batch response DTO
 */
data class ProofOfPlayBatchResponse(
    @SerializedName("message")
    val message: String,
    
    @SerializedName("received_count")
    val receivedCount: Int,
    
    @SerializedName("processed_count")
    val processedCount: Int,
    
    @SerializedName("failed_event_ids")
    val failedEventIds: List<String>? = null
)
