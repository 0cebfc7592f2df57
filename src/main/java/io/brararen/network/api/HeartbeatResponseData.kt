/*
 * Heartbeat reply with a required status; commands, screen and update data are optional.
 */
package io.brararen.network.api

data class HeartbeatResponseData(
    val status: String,
    val commands: RemoteCommands? = null,
    val screen: ScreenInfo? = null,
    val update_notification: UpdateNotificationData? = null,
)
