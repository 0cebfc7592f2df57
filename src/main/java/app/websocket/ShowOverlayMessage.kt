package app.websocket

import com.google.gson.annotations.SerializedName

// ── Overlay Messages ────────────────────────────────────────────────────────────

data class ShowOverlayMessage(
    @SerializedName("contentId") val contentId: String,
    @SerializedName("duration") val duration: Long,
    @SerializedName("startTime") val startTime: Long,
    @SerializedName("serverTime") val serverTime: Long
) : WebSocketMessage() {
    /**
     * Transient so Gson leaves type out of the serialized message.
     */
    @Transient
    override val type = "overlay.triggered"
}
