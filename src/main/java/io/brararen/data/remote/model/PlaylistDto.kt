package io.brararen.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * Data Transfer Object for Playlist
 * Handles both snake_case and camelCase JSON keys from backend
 */
data class PlaylistDto(
    @SerializedName("id")
    val id: String,
    
    @SerializedName("name")
    val name: String,
    
    @SerializedName("description")
    val description: String?,
    
    @SerializedName("adverts")
    val adverts: List<AdvertDto>,
    
    @SerializedName(value = "isActive", alternate = ["is_active"])
    val isActive: Boolean,
    
    @SerializedName(value = "loopEnabled", alternate = ["loop_enabled"])
    val loopEnabled: Boolean,
    
    @SerializedName(value = "shuffleEnabled", alternate = ["shuffle_enabled"])
    val shuffleEnabled: Boolean,
    
    @SerializedName(value = "createdAt", alternate = ["created_at"])
    val createdAt: String,
    
    @SerializedName(value = "updatedAt", alternate = ["updated_at"])
    val updatedAt: String,
    
    @SerializedName(value = "lastPlayedAt", alternate = ["last_played_at"])
    val lastPlayedAt: String?
)
