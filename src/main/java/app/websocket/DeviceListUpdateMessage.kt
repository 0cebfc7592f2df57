/*
 * Holds a nullable device list read from the JSON key devices.
 */
package app.websocket

import com.google.gson.annotations.SerializedName

data class DeviceListUpdateMessage(
    @SerializedName("devices")
    val devices: List<Any>? = null
) : WebSocketMessage() {
    @Transient
    override val type: String? = null
}
