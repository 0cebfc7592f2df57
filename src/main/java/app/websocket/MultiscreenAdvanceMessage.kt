/*
 * Data carried by a multiscreen advance command, with a nullable contentId.
 */
package app.websocket

data class MultiscreenAdvanceMessage(
    val contentId: String?,
    val timestamp: Long,
    val serverTime: Long,
) : WebSocketMessage() {
    override val type: String?
        get() = null
}
