/*
 * Holds a heartbeat reply: a status, plus optional commands and screen data.
 */
package io.brararen.domain.model

data class HeartbeatResponse(
    val status: String,
    val commands: RemoteCommands? = null,
    val screen: ScreenInfo? = null
)
