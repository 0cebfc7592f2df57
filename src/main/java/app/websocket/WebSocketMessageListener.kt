/*
 * Drives WebSocketService from OkHttp socket callbacks. On open it marks the service connected,
 * registers the device and starts one heartbeat loop. Each text frame is unwrapped from either the
 * Reverb envelope (event/data) or the direct shape (type). It is then dispatched by name to a Gson
 * model, and checks on content, duration, timestamp, display id or syncId decide whether it
 * reaches a service handler or callback. On close or failure of the socket the service still
 * holds, it records the state, stops the heartbeat and asks the service to reconnect.
 */
package app.websocket

import app.util.AppLogger
import com.google.gson.JsonParser
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class WebSocketMessageListener(
    private val service: WebSocketService,
) : WebSocketListener() {
    /**
     * Runs when the handshake succeeds. After starting the heartbeat it cancels any pending
     * reconnect job, because the link is now up.
     */
    override fun onOpen(
        webSocket: WebSocket,
        response: Response,
    ) {
        AppLogger.logger.debug { "WebSocket connection opened" }
        service.connectionState.value = ConnectionState.CONNECTED

        // Register device
        if (service.deviceKey != null && service.multiscreenId != null) {
            service.sendDirectMessage(
                RegisterDeviceMessage(
                    deviceId = service.deviceKey!!,
                    displayId = service.multiscreenId!!,
                    isPrimary = service.isPrimary,
                    screenCount = service.screenCount,
                ),
            )
        }

        // Start heartbeat
        service.heartbeatJob?.cancel()
        // The previous heartbeat job is cancelled first, so at most one loop runs per service. The
        // loop waits before each beat, so the first heartbeat goes out one interval after opening.
        // The interval is read again on every pass, so changes take effect on the next wait.
        service.heartbeatJob = service.scope.launch {
            while (true) {
                delay(service.getCurrentHeartbeatInterval())
                // The loop ends by itself once the state leaves CONNECTED. onClosed and onFailure
                // also cancel it directly.
                if (service.connectionState.value == ConnectionState.CONNECTED) {
                    service.sendHeartbeat()
                } else {
                    break
                }
            }
        }

        // Cancel reconnection job
        service.reconnectJob?.cancel()
    }

    /**
     * Every path, including parse errors and exceptions thrown by handlers, ends in the catch
     * below. A bad frame is therefore logged and dropped, and the socket stays open.
     */
    override fun onMessage(
        webSocket: WebSocket,
        text: String,
    ) {
        AppLogger.logger.debug { "WebSocket received message (length=${text.length})" }
        try {
            // Reverb format: {event: "...", channel: "...", data: "{...}" or {...}}
            // Direct format is also accepted: {type: "...", data: {...}}
            val jsonElement = JsonParser.parseString(text).asJsonObject
            val messageData: String
            val messageType: String?

            // Try Reverb format first (event field)
            val eventName = jsonElement.get("event")?.asString
            val dataElement = jsonElement.get("data")
            val gson = service.gson

            // Both event and data are needed for the Reverb branch. A frame with an event but no
            // data falls to the direct branch, where a missing type gives null and reaches the
            // else case.
            if (eventName != null && dataElement != null) {
                // Reverb format: data is either a JSON string or an object, kept as a JSON string
                messageData =
                    if (dataElement.isJsonPrimitive) {
                        // For a string, data holds the JSON-encoded payload, so this unwraps it,
                        // e.g. "{\"contentId\":\"a\"}" becomes {"contentId":"a"}.
                        dataElement.asString
                    } else {
                        gson.toJson(dataElement)
                    }
                messageType = eventName
                AppLogger.logger.debug { "Parsed Reverb message - event: $eventName, data length=${messageData.length}" }
            } else {
                // Direct format: {type: "...", data: {...}}
                messageType = jsonElement.get("type")?.asString
                AppLogger.logger.debug { "Parsed direct message - type: $messageType" }
                // In direct format the whole frame, envelope included, is handed to Gson, so the
                // payload fields must sit at the top level.
                messageData = text
            }

            // Names are matched exactly and case-sensitively, so both the upper-case ids and the
            // dotted event names must arrive as written.
            when (messageType) {
                "REGISTRATION_CONFIRMED" -> {
                    val registrationConfirmed = gson.fromJson(messageData, RegistrationConfirmedMessage::class.java)
                    AppLogger.logger.debug { "Device registration confirmed: ${registrationConfirmed.deviceId}" }
                    // Stores the negated clock. At 5000 ms this stores -5000, and each later
                    // confirmation or heartbeat reply overwrites the value.
                    service.messageSequence.value = -System.currentTimeMillis()
                }
                "DEVICE_PLAYBACK_STATE" -> {
                    val devicePlaybackState = gson.fromJson(messageData, DevicePlaybackStateMessage::class.java)
                    AppLogger.logger.debug { "Device ${devicePlaybackState.deviceId} playback state: ${devicePlaybackState.state}" }
                }
                "DEVICE_LIST_UPDATE" -> {
                    val deviceListUpdate = gson.fromJson(messageData, DeviceListUpdateMessage::class.java)
                    AppLogger.logger.debug { "Received device list update: ${deviceListUpdate.devices?.size} devices" }
                    service.onDeviceListUpdateCallback?.invoke(deviceListUpdate)
                }
                "HEARTBEAT_RESPONSE" -> {
                    // The parsed result is discarded. The parse is still done, so malformed data
                    // throws into the catch and skips the sequence update.
                    gson.fromJson(messageData, HeartbeatResponseMessage::class.java)
                    service.messageSequence.value = -System.currentTimeMillis()
                }
                "PLAYLIST_START_TIME" -> { service.handlePlaylistStartTime(messageData) }
                "multiscreen.play" -> {
                    // SYNC DEBUG: Critical log for MULTISCREEN_PLAY command
                    AppLogger.logger.warn {
                        "SYNC: \uD83C\uDFAF RECEIVED MULTISCREEN.PLAY EVENT!"
                    }

                    AppLogger.logger.debug {
                        "SYNC: Parsing multiscreen.play message (length=${messageData.length})"
                    }

                    val multiscreenPlayData = gson.fromJson(messageData, MultiscreenPlayMessage::class.java)

                    AppLogger.logger.warn {
                        "SYNC: \uD83C\uDFAF PARSED MULTISCREEN.PLAY - contentId=${multiscreenPlayData.contentId}, " +
                            "duration=${multiscreenPlayData.duration}ms, timestamp=${multiscreenPlayData.timestamp}"
                    }

                    // Three checks must all pass: a non-blank contentId, a duration accepted by
                    // isValidDuration, and a timestamp accepted by isWithinOneDayOfNow.
                    if (!multiscreenPlayData.contentId.isBlank() &&
                        WebSocketService.isValidDuration(multiscreenPlayData.duration) &&
                        WebSocketService.isWithinOneDayOfNow(multiscreenPlayData.timestamp)
                    ) {
                        val dispId = multiscreenPlayData.displayId
                        val pid = service.multiscreenId?.toIntOrNull()
                        // Passes if this screen has no numeric multiscreenId, the message has no
                        // displayId, or the two match. With multiscreenId "3", displayId 3 or null
                        // passes and displayId 4 is dropped. With "A" every displayId passes,
                        // because toIntOrNull gives null.
                        if (pid == null || dispId == null || dispId == pid) {
                            service.handleMultiscreenPlay(multiscreenPlayData)
                        } else {
                            AppLogger.logger.warn { "WS VALIDATION: dropping multiscreen.play ($multiscreenPlayData)" }
                        }
                    } else {
                        AppLogger.logger.warn { "WS VALIDATION: dropping multiscreen.play ($multiscreenPlayData)" }
                    }
                }

                "client-multiscreen-play" -> {
                    // SYNC DEBUG: Critical log for CLIENT_MULTISCREEN_PLAY command
                    AppLogger.logger.warn {
                        "SYNC: \uD83C\uDFAF RECEIVED CLIENT-MULTISCREEN.PLAY EVENT!"
                    }

                    AppLogger.logger.debug {
                        "SYNC: Parsing client-multiscreen.play message (length=${messageData.length})"
                    }

                    val clientMultiscreenPlayData = gson.fromJson(messageData, ClientMultiscreenPlayMessage::class.java)

                    AppLogger.logger.warn {
                        "SYNC: \uD83C\uDFAF PARSED CLIENT-MULTISCREEN.PLAY - contentId=${clientMultiscreenPlayData.contentId}, " +
                            "duration=${clientMultiscreenPlayData.duration}ms, displayId=${clientMultiscreenPlayData.displayId}"
                    }

                    // contentId may be blank as long as playlistIndex is 0 or more. The time check
                    // uses playTimestamp, not timestamp.
                    if (
                        (
                            !clientMultiscreenPlayData.contentId.isBlank() ||
                                clientMultiscreenPlayData.playlistIndex >= 0
                        ) &&
                        WebSocketService.isValidDuration(clientMultiscreenPlayData.duration) &&
                        WebSocketService.isWithinOneDayOfNow(clientMultiscreenPlayData.playTimestamp)
                    ) {
                        val dispId = clientMultiscreenPlayData.displayId
                        val pid = service.multiscreenId?.toIntOrNull()
                        // Unlike multiscreen.play, there is no null-displayId exemption. When this
                        // screen has a numeric id, only an equal displayId is handled.
                        if (pid == null || dispId == pid) {
                            service.handleClientMultiscreenPlay(clientMultiscreenPlayData)
                        } else {
                            AppLogger.logger.warn { "WS VALIDATION: dropping client-multiscreen-play ($clientMultiscreenPlayData)" }
                        }
                    } else {
                        AppLogger.logger.warn { "WS VALIDATION: dropping client-multiscreen-play ($clientMultiscreenPlayData)" }
                    }
                }

                "multiscreen.advance" -> {
                    val multiscreenAdvanceData =
                        gson.fromJson(messageData, MultiscreenAdvanceMessage::class.java)
                    val ts = multiscreenAdvanceData.timestamp
                    // Only the timestamp is checked here. A null contentId still reaches the
                    // callback.
                    if (!WebSocketService.isWithinOneDayOfNow(ts)) {
                        AppLogger.logger.warn { "WS VALIDATION: dropping multiscreen.advance (timestamp=$ts)" }
                    } else {
                        AppLogger.logger.debug { "Received MULTISCREEN_ADVANCE command" }
                        service.onMultiscreenAdvanceCallback?.invoke(multiscreenAdvanceData)
                    }
                }
                "PLAYLIST_SCHEDULE" -> {
                    val playlistScheduleData = gson.fromJson(messageData, PlaylistScheduleMessage::class.java)
                    // The time check uses playlistStartTime, not broadcastTime. The schedule items
                    // and total duration are not validated.
                    val ts = playlistScheduleData.playlistStartTime
                    if (!WebSocketService.isWithinOneDayOfNow(ts)) {
                        AppLogger.logger.warn { "WS VALIDATION: dropping PLAYLIST_SCHEDULE (playlistStartTime=$ts)" }
                    } else {
                        AppLogger.logger.debug {
                            "Received PLAYLIST_SCHEDULE: ${playlistScheduleData.itemSchedule.size} items, " +
                                "totalDuration=${playlistScheduleData.totalDuration}"
                        }
                        service.onPlaylistScheduleCallback?.invoke(playlistScheduleData)
                    }
                }
                "screen-sync.play" -> {
                    val screenSyncPlayData = gson.fromJson(messageData, ScreenSyncPlayMessage::class.java)
                    // No time, duration or syncId check applies to this event. A non-blank
                    // contentId is enough.
                    if (screenSyncPlayData.contentId.isBlank()) {
                        AppLogger.logger.warn { "WS VALIDATION: dropping screen-sync.play ($screenSyncPlayData)" }
                    } else {
                        service.onScreenSyncPlayCallback?.invoke(screenSyncPlayData)
                    }
                }
                "screen-sync.advance" -> {
                    val screenSyncAdvanceData = gson.fromJson(messageData, ScreenSyncAdvanceMessage::class.java)
                    val ts = screenSyncAdvanceData.timestamp
                    // The syncId must match only when this service has one set. With
                    // service.syncId null, any syncId passes as long as the timestamp is accepted.
                    if (!WebSocketService.isWithinOneDayOfNow(ts) ||
                        (service.syncId != null && service.syncId != screenSyncAdvanceData.syncId)
                    ) {
                        AppLogger.logger.warn { "WS VALIDATION: dropping screen-sync.advance ($screenSyncAdvanceData)" }
                    } else {
                        AppLogger.logger.debug { "SCREEN-SYNC: Received advance command (syncId=${screenSyncAdvanceData.syncId})" }
                        service.onScreenSyncAdvanceCallback?.invoke(screenSyncAdvanceData)
                    }
                }
                "overlay.triggered" -> {
                    val showOverlayData = gson.fromJson(messageData, ShowOverlayMessage::class.java)
                    val overlayBlank = showOverlayData.contentId.isBlank()
                    // Overlays get no timestamp check. A blank contentId or a rejected duration
                    // drops the command.
                    if (overlayBlank || !WebSocketService.isValidDuration(showOverlayData.duration)) {
                        AppLogger.logger.warn {
                            "WS VALIDATION: dropping overlay.triggered (contentId='${showOverlayData.contentId}', duration=${showOverlayData.duration})"
                        }
                    } else {
                        service.handleOverlayCommand(showOverlayData)
                    }
                }
                "HIDE_OVERLAY" -> {
                    // Parsed and logged only. Nothing is hidden from this branch.
                    val hideOverlayData = gson.fromJson(messageData, HideOverlayMessage::class.java)
                    AppLogger.logger.debug { "Received hide overlay command: ${hideOverlayData.overlayId}" }
                }

                // Pusher/Reverb protocol messages
                "pusher_internal:subscription_succeeded" -> {
                    AppLogger.logger.debug { "Subscription succeeded: $messageData" }
                }
                "pusher:connection_established" -> {
                    // Handle Pusher connection established
                    service.handlePusherConnectionEstablished(messageData)
                }
                "pusher:ping" -> {
                    // Respond to Pusher ping with pong
                    service.webSocket?.send("""{"event":"pusher:pong","data":{}}""")
                }
                "pusher:error" -> {
                    AppLogger.logger.error { "Pusher error: $messageData" }
                }
                "pusher:subscription_error" -> {
                    // Handling of the subscription failure is left to the service.
                    service.handleSubscriptionError(messageData)
                }

                else -> {
                    // Null types from the direct branch end up here as well.
                    AppLogger.logger.debug { "Unknown message type: $messageType" }
                }
            }
        } catch (e: Exception) {
            // Only the length is logged, so the payload text itself stays out of the log.
            AppLogger.logger.error(e) { "Failed to parse WebSocket message (length=${text.length})" }
        }
    }

    /**
     * Logging only. State and reconnect handling happen in onClosed.
     */
    override fun onClosing(
        webSocket: WebSocket,
        code: Int,
        reason: String,
    ) {
        AppLogger.logger.debug { "WebSocket closing: $code - $reason" }
    }

    override fun onClosed(
        webSocket: WebSocket,
        code: Int,
        reason: String,
    ) {
        AppLogger.logger.debug { "WebSocket closed: $code - $reason" }
        // A socket the service no longer holds was closed by disconnect(); it is not reconnected.
        if (webSocket !== service.webSocket) return
        // The state is set before the heartbeat is cancelled, so a loop already past its delay
        // sees DISCONNECTED and sends nothing.
        service.connectionState.value = ConnectionState.DISCONNECTED
        service.heartbeatJob?.cancel()
        service.heartbeatJob = null
        service.scheduleReconnect()
    }

    override fun onFailure(
        webSocket: WebSocket,
        t: Throwable,
        response: Response?,
    ) {
        AppLogger.logger.error(t) { "WebSocket failure" }
        if (webSocket !== service.webSocket) return
        // This mirrors onClosed but records ERROR, letting observers tell a failure from a normal
        // close. Stale sockets are ignored here as well.
        service.connectionState.value = ConnectionState.ERROR
        service.heartbeatJob?.cancel()
        service.heartbeatJob = null
        service.scheduleReconnect()
    }
}
