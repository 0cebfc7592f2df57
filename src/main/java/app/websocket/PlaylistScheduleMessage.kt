/*
 * The playlist schedule broadcast: start time, item entries, total duration and broadcast time.
 */
package app.websocket

data class PlaylistScheduleMessage(
    val playlistStartTime: Long,
    val itemSchedule: List<Any>,
    val totalDuration: Long,
    val broadcastTime: Long,
) : WebSocketMessage() {
    override val type: String?
        get() = null
}
