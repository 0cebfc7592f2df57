/*
 * The payload sent after the socket opens to register this screen. It names the device, its
 * display, whether it is primary, and the screen count.
 */
package app.websocket

import com.google.gson.annotations.SerializedName

data class RegisterDeviceMessage(
    @SerializedName("deviceId") val deviceId: String,
    @SerializedName("displayId") val displayId: String,
    @SerializedName("isPrimary") val isPrimary: Boolean,
    @SerializedName("screenCount") val screenCount: Int,
) : WebSocketMessage() {
    /**
     * Marked transient so Gson leaves this tag out when the message is serialized.
     */
    @Transient
    override val type: String = "client-register-device"
}
