/*
 * Carries a multiscreen play event (content id, duration, play timestamp, display id, playlist
 * index) under matching JSON keys; @JvmOverloads adds a constructor that omits contentId, which
 * defaults to empty.
 */
package app.websocket

import com.google.gson.annotations.SerializedName

data class ClientMultiscreenPlayMessage @JvmOverloads constructor(
    @SerializedName("contentId")
    val contentId: String = "",
    @SerializedName("duration")
    val duration: Long,
    @SerializedName("playTimestamp")
    val playTimestamp: Long,
    @SerializedName("displayId")
    val displayId: Int,
    @SerializedName("playlistIndex")
    val playlistIndex: Int
) : WebSocketMessage() {
    @Transient
    override val type: String = "client-multiscreen-play"
}
