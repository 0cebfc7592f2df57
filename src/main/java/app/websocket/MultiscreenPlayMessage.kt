/*
 * The multiscreen play command that the listener reads from Gson. Its type field is transient, so
 * Gson neither writes nor reads it.
 */
package app.websocket

import com.google.gson.annotations.SerializedName

data class MultiscreenPlayMessage(
    @SerializedName("contentId") val contentId: String,
    @SerializedName("duration") val duration: Long,
    @SerializedName("timestamp") val timestamp: Long,
    @SerializedName("serverTime") val serverTime: Long,
    @SerializedName("displayId") val displayId: Int? = null
) : WebSocketMessage() {
    /**
     * Gson skips transient fields by default, so this tag never appears in the JSON.
     */
    @Transient
    override val type: String = "multiscreen.play"
}
