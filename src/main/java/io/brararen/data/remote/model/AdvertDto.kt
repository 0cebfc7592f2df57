package io.brararen.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * Data Transfer Object for an advert of a playlist
 */
data class AdvertDto(
    @SerializedName("id")
    val id: String,

    @SerializedName("title")
    val title: String?,

    @SerializedName("duration")
    val duration: Long,

    @SerializedName("order")
    val order: Int
)
