/*
 * Holds a server time and device id as a WebSocketMessage whose type is null.
 */
package app.websocket

data class RegistrationConfirmedMessage(
    val serverTime: Long,
        val deviceId: String
) : WebSocketMessage() {
    override val type: String? = null
}
