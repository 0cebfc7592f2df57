/*
 * Carries a screen-sync advance command with an optional content id, a sync group id and a
 * timestamp.
 */
package app.websocket

data class ScreenSyncAdvanceMessage(
    val contentId: String?,
    val syncId: Int,
    val timestamp: Long
) : WebSocketMessage()
