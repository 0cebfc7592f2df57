/*
 * Runs a Pusher-style WebSocket client over OkHttp and forwards decoded events to optional
 * callbacks. connectWebSocket opens the socket with a WebSocketMessageListener bound to this
 * service. When the connection-established event arrives, the service stores the socket id and
 * subscribes to the multiscreen channels, and to the screen-sync channels if a sync id is set.
 * Private channels first POST for an auth token; if that fails, the service subscribes to the same
 * name without the "private-" prefix. channelAliases records which name was actually used, and
 * that decides currentChannel, the channel stamped on outgoing messages.
 */
package app.websocket

import com.google.gson.Gson
import com.google.gson.JsonObject
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import org.json.JSONException
import org.json.JSONObject
import layout.repository.ApiSettingsRepository
import timber.log.Timber
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

@Singleton
class WebSocketService @Inject constructor(val gson: Gson, val settingsRepository: ApiSettingsRepository) {

    /**
     * Null until connectWebSocket and again after disconnect; every send goes through ?., so
     * sending with no socket does nothing.
     */
    var webSocket: WebSocket? = null
    var heartbeatJob: Job? = null
    /**
     * Holds the running reconnect loop; connectWebSocket checks isActive so a failed attempt
     * inside the loop doesn't start a second loop.
     */
    var reconnectJob: Job? = null
    /**
     * Taken from pusher:connection_established and needed by fetchChannelAuth; while it is null,
     * every private channel falls back to its public name.
     */
    var socketId: String? = null
    /**
     * Heartbeats are only sent while this is non-null.
     */
    var deviceKey: String? = null
    /**
     * Used as the suffix of the per-screen channel and parsed as the displayId of play broadcasts,
     * where a non-numeric value becomes 0.
     */
    var multiscreenId: String? = null
    /**
     * sendIndexBroadcast sends nothing unless this is true.
     */
    var isPrimary: Boolean = false
    /**
     * Each callback is invoked by its handle method; while it is null, that event is dropped.
     */
    var overlayCallback: ((ShowOverlayMessage) -> Unit)? = null
    var multiscreenPlayCallback: ((MultiscreenPlayMessage) -> Unit)? = null
    var onMultiscreenAdvanceCallback: ((MultiscreenAdvanceMessage) -> Unit)? = null
    var clientMultiscreenPlayCallback:
            ((ClientMultiscreenPlayMessage) -> Unit)? =
            null
    var onScreenSyncPlayCallback: ((ScreenSyncPlayMessage) -> Unit)? = null
    var onScreenSyncAdvanceCallback: ((ScreenSyncAdvanceMessage) -> Unit)? = null
    var onDeviceListUpdateCallback: ((DeviceListUpdateMessage) -> Unit)? = null
    var onPlaylistScheduleCallback: ((PlaylistScheduleMessage) -> Unit)? = null

    /**
     * Shared by the WebSocket and the channel-auth POST, so both use the same 5 s connect and 30 s
     * read/write timeouts.
     */
    val httpClient: OkHttpClient =
            OkHttpClient.Builder()
                    .connectTimeout(5L, TimeUnit.SECONDS)
                    .readTimeout(30L, TimeUnit.SECONDS)
                    .writeTimeout(30L, TimeUnit.SECONDS)
                    .build()
    val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Written by connect, reconnect and disconnect; connectWebSocket sets CONNECTING and never
     * sets CONNECTED itself.
     */
    val connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionStateFlow: StateFlow<ConnectionState> = connectionState.asStateFlow()

    val messageSequence = MutableStateFlow(0L)

    /**
     * Holds the requested channel names before aliasing; it is concurrent because
     * subscribeToChannel and handlers can change it while coroutines in scope also read it.
     */
    val subscribedChannels: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Maps each requested channel to the name actually subscribed, e.g. "private-multiscreen" to
     * "multiscreen" after an auth failure.
     */
    val channelAliases: MutableMap<String, String> = ConcurrentHashMap()
    /**
     * Volatile because auth coroutines write it while send paths read it from other threads.
     */
    @Volatile
    var currentChannel: String = "multiscreen"

    /**
     * Must be set before connectWebSocket, which otherwise goes straight to ERROR without
     * scheduling a reconnect.
     */
    var websocketUrl: String? = null
    /**
     * When non-null, each new connection also re-subscribes the screen-sync channels for this id.
     */
    var syncId: Int? = null
    var screenCount: Int = 0

    fun isConnected(): Boolean = connectionState.value == ConnectionState.CONNECTED

    /**
     * Builds {"event":"pusher:subscribe","data":{"channel":…,"auth":…}} and leaves out auth for
     * public channels. It doesn't touch subscribedChannels; callers track that.
     */
    fun sendSubscribe(channel: String, auth: String? = null) {
        try {
            val subscribeMessage =
                    JsonObject().apply {
                        addProperty("event", "pusher:subscribe")
                        add(
                                "data",
                                JsonObject().apply {
                                    addProperty("channel", channel)
                                    if (auth != null) {
                                        addProperty("auth", auth)
                                    }
                                }
                        )
                    }
            val jsonMessage = gson.toJson(subscribeMessage)
            webSocket?.send(jsonMessage)
            Timber.d("Subscribed to channel: $channel")
        } catch (e: Exception) {
            Timber.e(e, "Failed to subscribe to channel: $channel")
        }
    }

    fun unsubscribe(channel: String) {
        try {
            // Removing first makes a repeat call a no-op, because the channel is no longer in the
            // set.
            if (!subscribedChannels.remove(channel)) {
                Timber.d("Not subscribed to channel, skipping unsubscribe: $channel")
                return
            }
            // Sends the aliased name. For example, "private-multiscreen" that fell back to
            // "multiscreen" sends an unsubscribe for "multiscreen".
            val actualChannel = channelAliases.remove(channel) ?: channel
            val unsubscribeMessage =
                    JsonObject().apply {
                        addProperty("event", "pusher:unsubscribe")
                        add("data", JsonObject().apply { addProperty("channel", actualChannel) })
                    }
            val jsonMessage = gson.toJson(unsubscribeMessage)
            webSocket?.send(jsonMessage)
            Timber.d("Unsubscribed from channel: $actualChannel - $jsonMessage")
        } catch (e: Exception) {
            Timber.e(e, "Failed to unsubscribe from channel: $channel")
        }
    }

    fun subscribeToMultiscreenChannels() {
        // Clearing both collections is required on a new socket; otherwise subscribeToChannel
        // would skip every channel as already subscribed. This also drops the screen-sync entries,
        // which handlePusherConnectionEstablished adds back afterwards.
        subscribedChannels.clear()
        channelAliases.clear()
        val channelsToSubscribe = mutableListOf("private-multiscreen")
        if (!multiscreenId.isNullOrBlank()) {
            // With multiscreenId "7" the list becomes ["private-multiscreen",
            // "private-multiscreen.7"]; a null or blank id subscribes only the base channel.
            channelsToSubscribe.add("private-multiscreen." + multiscreenId)
        }
        channelsToSubscribe.forEach { channel -> subscribeToChannel(channel) }
        Timber.d("Subscribed to multiscreen channels: $channelsToSubscribe")
    }

    fun subscribeToChannel(channel: String) {
        // The set's add returns false for a duplicate, so the same channel is never subscribed
        // twice.
        if (!subscribedChannels.add(channel)) {
            Timber.d("Already subscribed to channel: $channel")
            return
        }

        if (channel.startsWith("private-")) {
            // Auth is a network call, so this runs in a coroutine and the method returns before
            // the subscribe frame is sent.
            scope.launch {
                val authToken = fetchChannelAuth(channel)
                if (authToken != null) {
                    channelAliases[channel] = channel
                    sendSubscribe(channel, authToken)
                } else {
                    // For example, "private-screen-sync.3" falls back to "screen-sync.3", and the
                    // alias records that mapping for unsubscribe and error handling.
                    val fallbackChannel = channel.removePrefix("private-")
                    channelAliases[channel] = fallbackChannel
                    sendSubscribe(fallbackChannel)
                }
                // Runs after each alias change so currentChannel follows the result for
                // private-multiscreen.
                updateCurrentChannel()
            }
        } else {
            channelAliases[channel] = channel
            sendSubscribe(channel)
            updateCurrentChannel()
        }
    }

    /**
     * Fetches the private-channel auth token from the API.
     * POST /broadcasting/auth { socket_id, channel_name } -> { auth: "..." }
     */
    suspend fun fetchChannelAuth(channel: String): String? {
        return try {
            // Copied to a local so a concurrent disconnect clearing socketId can't change it
            // between the null check and the form body.
            val socket = socketId
            if (socket == null) {
                Timber.w("No socket_id available for channel auth — using public channel")
                return null
            }

            // Suspends until the repository emits its first settings value.
            val settings = settingsRepository.apiSettings.first()
            if (settings.baseUrl.isBlank() || settings.bearerToken.isBlank()) {
                Timber.w("No API config/token for channel auth — using public channel")
                return null
            }
            val baseUrl = settings.baseUrl.trimEnd('/')
            val authUrl = "$baseUrl/broadcasting/auth"

            val formBody =
                FormBody.Builder()
                    .add("socket_id", socket)
                    .add("channel_name", channel)
                    .build()

            val request =
                Request.Builder()
                    .url(authUrl)
                    .header("Authorization", "Bearer ${settings.bearerToken}")
                    .post(formBody)
                    .build()

            val response =
                withContext(Dispatchers.IO) {
                    httpClient.newCall(request).execute()
                }

            if (!response.isSuccessful) {
                Timber.w(
                    "Channel auth returned ${response.code} for $channel — falling back to public channel"
                )
                // On a non-2xx response the body is never read, so the response is closed
                // explicitly here.
                response.close()
                return null
            }

            val responseBody = response.body?.string()
            val json = gson.fromJson(responseBody, JsonObject::class.java)
            // A body without "auth" yields null, which the caller treats the same as a failed
            // request.
            json?.get("auth")?.asString
        } catch (e: Exception) {
            // Any exception, including an unparsable body, ends in null, so the caller falls back
            // to the public channel instead of failing.
            Timber.e(e, "Channel auth request failed for $channel — falling back to public")
            null
        }
    }

    fun updateCurrentChannel() {
        // Only the private-multiscreen alias matters here. After a successful auth it is
        // "private-multiscreen", after the fallback it is "multiscreen", and with no entry yet it
        // defaults to "multiscreen".
        currentChannel = channelAliases["private-multiscreen"] ?: "multiscreen"
    }

    fun disconnect() {
        // The reconnect loop is cancelled first so it can't open a new socket after this teardown.
        reconnectJob?.cancel()
        heartbeatJob?.cancel()
        // 1000 is the normal-closure code.
        webSocket?.close(1000, "Client disconnect")
        webSocket = null
        // Channel state and socketId are reset so the next connection subscribes from scratch.
        // deviceKey, multiscreenId and syncId are kept.
        subscribedChannels.clear()
        channelAliases.clear()
        socketId = null
        currentChannel = "multiscreen"
        connectionState.value = ConnectionState.DISCONNECTED
        Timber.d("WebSocket disconnected")
    }

    /**
     * Wraps the message as {event, channel, data}, where data is the Gson JSON of the message
     * stored as a string rather than a nested object. A null socket counts as a failed send.
     */
    fun sendDirectMessage(message: WebSocketMessage) {
        try {
            val wrapper =
                    JSONObject().apply {
                        put("event", message.type)
                        put("channel", currentChannel)
                        put("data", gson.toJson(message))
                    }
            Timber.d("Sending direct WebSocket message: ${message.type}")
            val success = webSocket?.send(wrapper.toString()) ?: false
            if (success) {
                Timber.d("Successfully sent direct message: ${message.type}")
            } else {
                Timber.e("Failed to send direct message: ${message.type}")
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception sending direct WebSocket message: ${message.type}")
        }
    }

    @Throws(JSONException::class)
    fun buildPlayMessage(
            contentId: Int,
            playlistIndex: Int,
            duration: Long,
            timestamp: Long
    ): JSONObject {
        // The message object only gathers the field values: contentId 42 becomes "42",
        // multiscreenId "12" becomes displayId 12, and a null or non-numeric id becomes 0.
        val message = ClientMultiscreenPlayMessage(
                contentId = contentId.toString(),
                duration = duration,
                playTimestamp = timestamp,
                displayId = multiscreenId?.toIntOrNull() ?: 0,
                playlistIndex = playlistIndex
        )
        val dataObject =
                JSONObject().apply {
                    put("contentId", message.contentId)
                    put("duration", message.duration)
                    put("playTimestamp", message.playTimestamp)
                    put("displayId", message.displayId)
                    put("playlistIndex", message.playlistIndex)
                }
        return JSONObject().apply {
            put("event", "client-multiscreen-play")
            // As in sendDirectMessage, data is stringified JSON.
            put("data", dataObject.toString())
            put("channel", currentChannel)
        }
    }

    fun getCurrentHeartbeatInterval(): Long = 30_000L

    fun sendHeartbeat() {
        val key = deviceKey
        // With no device key this cycle sends nothing.
        if (key != null) {
            // This goes through sendDirectMessage, so the heartbeat is sent on currentChannel.
            sendDirectMessage(HeartbeatMessage(deviceId = key))
        }
    }

    /**
     * Each attempt sets RECONNECTING, waits 5 s, calls connectWebSocket and then waits 10 s for
     * the state to become CONNECTED. Ten attempts therefore take about 150 s before the loop gives
     * up.
     */
    fun scheduleReconnect() {
        reconnectJob?.cancel()
        reconnectJob =
                scope.launch {
                    var attempts = 0
                    while (attempts < 10 && connectionState.value != ConnectionState.CONNECTED) {
                        attempts++
                        Timber.d("Attempting to reconnect ($attempts/10)")
                        connectionState.value = ConnectionState.RECONNECTING
                        delay(5_000L)
                        connectWebSocket()
                        delay(10_000L)
                    }
                    // ERROR is set only when all attempts ran and the state is still not
                    // CONNECTED; a connection that succeeds on the last attempt keeps its state.
                    if (attempts >= 10 && connectionState.value != ConnectionState.CONNECTED) {
                        Timber.e("Max reconnect attempts reached")
                        connectionState.value = ConnectionState.ERROR
                    }
                }
    }

    /**
     * Sent only when the socket is connected and this device is primary. The frame from
     * buildPlayMessage goes straight to the socket, and a JSONException is caught below.
     */
    fun sendIndexBroadcast(
            duration: Long,
            playlistIndex: Int,
            contentId: Int,
            playTimestamp: Long
    ) {
        if (!isConnected()) {
            Timber.e("SYNC: Cannot send client-multiscreen-play: WebSocket not connected")
            return
        }
        if (!isPrimary) {
            Timber.w("SYNC: Non-primary device attempting to send client-multiscreen-play - ignoring")
            return
        }
        try {
            val message = buildPlayMessage(contentId, playlistIndex, duration, playTimestamp)
            Timber.w(
                "SYNC: SENDING INDEX BROADCAST - client-multiscreen-play - playlistIndex: $playlistIndex, duration: ${duration}ms, playAt: $playTimestamp"
            )
            val success = webSocket?.send(message.toString()) ?: false
            if (success) {
                Timber.w("SYNC: INDEX BROADCAST SENT SUCCESSFULLY")
            } else {
                Timber.e("SYNC: Failed to send INDEX BROADCAST")
            }
        } catch (e: Exception) {
            Timber.e(e, "SYNC: Failed to send client-multiscreen-play event")
        }
    }

    fun connectWebSocket() {
        try {
            // CONNECTING is set even when the URL check below fails.
            connectionState.value = ConnectionState.CONNECTING
            if (websocketUrl == null) {
                Timber.e("WebSocket URL not set — cannot connect")
                connectionState.value = ConnectionState.ERROR
                return
            }
            val request = Request.Builder().url(websocketUrl!!).build()
            // newWebSocket returns before the handshake finishes; the previous socket reference is
            // simply replaced.
            webSocket = httpClient.newWebSocket(request, WebSocketMessageListener(this))
            Timber.i("🔌 WebSocket connection initiated to: $websocketUrl")
        } catch (e: Exception) {
            // Errors such as an invalid URL in Request.Builder land here, and a reconnect is
            // scheduled only if no loop is already running.
            Timber.e(e, "Failed to connect WebSocket")
            connectionState.value = ConnectionState.ERROR
            if (reconnectJob?.isActive != true) {
                scheduleReconnect()
            }
        }
    }

    fun handleOverlayCommand(command: ShowOverlayMessage) {
        Timber.d("Received overlay command: ${command.contentId} for ${command.duration}ms")
        overlayCallback?.invoke(command)
    }

    /**
     * Unlike the overlay handler, a missing callback is logged as an error, but the event is still
     * dropped.
     */
    fun handleClientMultiscreenPlay(command: ClientMultiscreenPlayMessage) {
        val contentId = command.contentId
        Timber.w("SYNC: 📥 RECEIVED BROADCAST - client-multiscreen.play - contentId: $contentId, duration: ${command.duration}ms, displayId: ${command.displayId}")
        Timber.i("SYNC: clientMultiscreenPlayCallback is null: ${clientMultiscreenPlayCallback == null}")
        if (clientMultiscreenPlayCallback != null) {
            Timber.w("SYNC: ✅ INVOKING CLIENT CALLBACK for $contentId")
            clientMultiscreenPlayCallback?.invoke(command)
        } else {
            Timber.e("SYNC: ❌ clientMultiscreenPlayCallback is NULL - cannot handle client-multiscreen.play event!")
        }
    }

    fun handleMultiscreenPlay(command: MultiscreenPlayMessage) {
        val contentId = command.contentId
        Timber.w("SYNC: 📥 RECEIVED BROADCAST - multiscreen.play - contentId: $contentId, duration: ${command.duration}ms, timestamp: ${command.timestamp}")
        Timber.i("SYNC: multiscreenPlayCallback is null: ${multiscreenPlayCallback == null}")
        if (multiscreenPlayCallback != null) {
            Timber.w("SYNC: ✅ INVOKING CALLBACK for $contentId")
            multiscreenPlayCallback?.invoke(command)
        } else {
            Timber.e("SYNC: ❌ multiscreenPlayCallback is NULL - cannot handle multiscreen.play event!")
        }
    }

    /**
     * Only logs; a timestamp counts as valid when it is within ±24 h of the device clock. A
     * payload that isn't an object, or a non-numeric timestamp, throws and is caught below.
     */
    fun handlePlaylistStartTime(data: String) {
        try {
            val timestamp = gson.fromJson(data, JsonObject::class.java).get("timestamp")?.asLong
            if (timestamp != null && isWithinOneDayOfNow(timestamp)) {
                Timber.i("NTP-SYNC: Received PLAYLIST_START_TIME: $timestamp")
            } else {
                Timber.w("NTP-SYNC: PLAYLIST_START_TIME message missing or invalid timestamp ($timestamp)")
            }
        } catch (e: Exception) {
            Timber.e(e, "NTP-SYNC: Failed to parse PLAYLIST_START_TIME message")
        }
    }

    fun handlePusherConnectionEstablished(data: String) {
        try {
            val json = gson.fromJson(data, JsonObject::class.java)
            // socket_id is stored before subscribing because fetchChannelAuth needs it for every
            // private channel.
            socketId = json?.get("socket_id")?.asString
            Timber.d("Pusher connection established (socket_id=$socketId)")
            subscribeToMultiscreenChannels()
            // Re-subscribe to screen-sync channels
            syncId?.let { sid ->
                Timber.i("SCREEN-SYNC: Re-subscribing to screen-sync channels (syncId=$sid)")
                // This must come after subscribeToMultiscreenChannels, which clears the tracking
                // sets; with syncId 3 it adds "private-screen-sync" and "private-screen-sync.3".
                subscribeToChannel("private-screen-sync")
                subscribeToChannel("private-screen-sync.$sid")
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to handle pusher:connection_established")
        }
    }

    fun handleSubscriptionError(data: String) {
        try {
            val json = gson.fromJson(data, JsonObject::class.java)
            val channel = json?.get("channel")?.asString
            Timber.w("Subscription error for channel: $channel")
            // Only private channels have a public fallback.
            if (channel == null || !channel.startsWith("private-")) return
            // A reverse lookup finds the requested name whose alias is the failed channel. If no
            // alias matches, nothing is re-sent.
            val publicChannel = channelAliases.entries.find { it.value == channel }?.key
            if (publicChannel != null) {
                val fallbackChannel = channel.removePrefix("private-")
                Timber.w("Falling back to public channel: $fallbackChannel")
                // For example, a failed "private-multiscreen.7" is re-aliased to "multiscreen.7"
                // and subscribed publicly; subscribedChannels is left unchanged.
                channelAliases[publicChannel] = fallbackChannel
                sendSubscribe(fallbackChannel)
                updateCurrentChannel()
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to handle pusher:subscription_error")
        }
    }

    companion object {
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
         */
        private const val MAX_EVENT_AGE_MS = 24L * 60 * 60 * 1000

        /**
         * The range is inclusive, so 1 ms and 86,400,000 ms pass, while 0, negative values and
         * 86,400,001 fail.
         */
        fun isValidDuration(duration: Long): Boolean = duration in 1L..86_400_000L

        fun isWithinOneDayOfNow(timestamp: Long): Boolean {
            val now = System.currentTimeMillis()
            // Both ends are inclusive: with now = 1,000,000,000,000 it accepts 999,913,600,000
            // through 1,000,086,400,000.
            return timestamp <= now + MAX_EVENT_AGE_MS && timestamp >= now - MAX_EVENT_AGE_MS
        }
    }
}
