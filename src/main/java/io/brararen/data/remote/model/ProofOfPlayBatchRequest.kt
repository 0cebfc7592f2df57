package io.brararen.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * Proof of Play batch request DTO
 */
data class ProofOfPlayBatchRequest(
    @SerializedName("screen_id")
    val screenId: String,
    
    @SerializedName("events")
    val events: List<ProofOfPlayEventDto>
)
