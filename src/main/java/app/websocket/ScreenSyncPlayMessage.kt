/*
 * Carries a screen-sync play command, including the shared start time playAt.
 */
package app.websocket

data class ScreenSyncPlayMessage(
    val contentId: String,
    val duration: Int,
    val timestamp: Long,
    val playAt: Long,
    val syncId: Int,
    val serverTime: Long
) : WebSocketMessage()
