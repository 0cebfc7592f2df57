/*
 * Pairs a nullable device id with a nullable state string, read from matching JSON keys.
 */
package app.websocket

import com.google.gson.annotations.SerializedName

data class DevicePlaybackStateMessage(
    @SerializedName("deviceId")
    val deviceId: String? = null,
    @SerializedName("state")
    val state: String? = null
) : WebSocketMessage() {
    @Transient
    override val type: String? = null
}
