/*
 * Carries a device id; the transient type is fixed at client-heartbeat.
 */
package app.websocket

import com.google.gson.annotations.SerializedName

data class HeartbeatMessage(
    @SerializedName("deviceId")
    val deviceId: String
) : WebSocketMessage() {
    @Transient
    override val type: String = "client-heartbeat"
}
