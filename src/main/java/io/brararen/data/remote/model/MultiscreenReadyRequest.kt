package io.brararen.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * Request payload when reporting ready state for multiscreen group
 */
data class MultiscreenReadyRequest(
    @SerializedName("screenId")
    val screenId: String,
    
    @SerializedName("contentId")
    val contentId: String,
    
    @SerializedName("timestamp")
    val timestamp: Long
)
