/*
 * Data carried by an overlay-hide command: the overlay id and server time.
 */
package app.websocket

data class HideOverlayMessage(
    val overlayId: String,
    val serverTime: Long,
) : WebSocketMessage() {
    override val type: String?
        get() = null
}
