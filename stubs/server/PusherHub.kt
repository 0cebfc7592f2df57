// Stands in for the Pusher-protocol (protocol 7) WebSocket server the CMS runs for video walls,
// screen-sync groups and overlays: socket ids, channel subscriptions checked against the
// broadcasting/auth signature, ping/pong, client events relayed between members, server events.
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import okhttp3.mockwebserver.MockResponse
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal class PusherHub(val appKey: String, private val appSecret: String) {

    private class Connection(val socketId: String, val appKeyOk: Boolean) {
        @Volatile var socket: WebSocket? = null
        val channels: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    private val random = SecureRandom()
    private val connections = CopyOnWriteArrayList<Connection>()
    val received: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** "key:hex(hmac-sha256(secret, socket_id:channel[:channel_data]))", as broadcasting/auth signs it. */
    fun sign(socketId: String, channel: String, channelData: String? = null): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(appSecret.toByteArray(), "HmacSHA256"))
        val subject = if (channelData == null) "$socketId:$channel" else "$socketId:$channel:$channelData"
        return appKey + ":" + mac.doFinal(subject.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /** The upgrade reply for a connection to /app/{key}. */
    fun upgrade(requestedKey: String): MockResponse {
        val conn = Connection("${random.nextInt(1_000_000_000)}.${random.nextInt(1_000_000_000)}", requestedKey == appKey)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                conn.socket = webSocket
                if (!conn.appKeyOk) {
                    webSocket.send(frame("pusher:error", "{\"code\":4001,\"message\":\"Application does not exist\"}"))
                    webSocket.close(4001, "Application does not exist")
                    return
                }
                connections += conn
                webSocket.send(frame("pusher:connection_established", "{\"socket_id\":\"${conn.socketId}\",\"activity_timeout\":30}"))
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                received += text
                handle(conn, webSocket, text)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                connections -= conn
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { connections -= conn }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { connections -= conn }
        })
    }

    private fun handle(conn: Connection, socket: WebSocket, text: String) {
        val msg = try {
            JsonParser.parseString(text).asJsonObject
        } catch (e: Exception) {
            socket.send(frame("pusher:error", "{\"code\":4200,\"message\":\"Invalid JSON\"}"))
            return
        }
        val event = msg.get("event")?.takeIf { it.isJsonPrimitive }?.asString
        val dataElement = msg.get("data")
        // Clients send data either as an object or as a JSON string.
        val data: JsonObject? = when {
            dataElement == null || dataElement.isJsonNull -> null
            dataElement.isJsonObject -> dataElement.asJsonObject
            else -> runCatching { JsonParser.parseString(dataElement.asString).asJsonObject }.getOrNull()
        }
        when {
            event == "pusher:ping" -> socket.send(frame("pusher:pong", "{}"))
            event == "pusher:pong" -> Unit
            event == "pusher:subscribe" -> subscribe(conn, socket, data)
            event == "pusher:unsubscribe" -> data?.get("channel")?.asString?.let { conn.channels.remove(it) }
            event != null && event.startsWith("client-") -> relay(conn, socket, msg, event)
            else -> socket.send(frame("pusher:error", "{\"code\":4200,\"message\":\"Unsupported event: $event\"}"))
        }
    }

    private fun subscribe(conn: Connection, socket: WebSocket, data: JsonObject?) {
        val channel = data?.get("channel")?.asString
        if (channel.isNullOrBlank()) {
            socket.send(frame("pusher:error", "{\"code\":4200,\"message\":\"Missing channel\"}"))
            return
        }
        // Presence channels get the same empty subscription_succeeded as private ones, with no
        // member list. Pusher instead sends the members' ids, hash and count, and announces
        // member_added and member_removed to the other members.
        if (channel.startsWith("private-") || channel.startsWith("presence-")) {
            val auth = data.get("auth")?.takeIf { it.isJsonPrimitive }?.asString
            val channelData = data.get("channel_data")?.takeIf { it.isJsonPrimitive }?.asString
            if (auth != sign(conn.socketId, channel, channelData)) {
                val error = JsonObject().apply {
                    addProperty("type", "AuthError")
                    addProperty("error", "Invalid signature for $channel")
                    addProperty("status", 401)
                    addProperty("channel", channel)
                }
                socket.send(JsonObject().apply {
                    addProperty("event", "pusher:subscription_error")
                    addProperty("channel", channel)
                    add("data", error)
                }.toString())
                return
            }
        }
        conn.channels += channel
        socket.send(frame("pusher_internal:subscription_succeeded", "{}", channel))
    }

    /** A client event goes to the channel's other members; only a member may send one. */
    private fun relay(conn: Connection, socket: WebSocket, msg: JsonObject, event: String) {
        val channel = msg.get("channel")?.takeIf { it.isJsonPrimitive }?.asString
        // Client events are relayed on any subscribed channel here, public ones included, whereas
        // Pusher accepts client events only on private and presence channels.
        if (channel == null || channel !in conn.channels) {
            socket.send(frame("pusher:error", "{\"code\":4009,\"message\":\"Client event on a channel not subscribed: $channel\"}"))
            return
        }
        // The relayed event carries no user_id, which Pusher adds to client events sent on
        // presence channels.
        val out = JsonObject().apply {
            addProperty("event", event)
            addProperty("channel", channel)
            add("data", msg.get("data"))
        }.toString()
        connections.filter { it !== conn && channel in it.channels }.forEach { it.socket?.send(out) }
    }

    /** Sends a server event to every subscriber of [channel]; returns how many got it. */
    fun push(channel: String, event: String, dataJson: String): Int {
        val targets = connections.filter { channel in it.channels }
        val out = frame(event, dataJson, channel)
        return targets.count { it.socket?.send(out) == true }
    }

    fun subscriberCount(channel: String): Int = connections.count { channel in it.channels }

    /** Server-side pusher:ping to every socket (the app answers pusher:pong). */
    fun ping() = connections.forEach { it.socket?.send(frame("pusher:ping", "{}")) }

    /** Breaks every connection at once, as a lost network or a server restart would. */
    fun dropAll() {
        val all = connections.toList()
        connections.clear()
        // A server-side socket has no Call to cancel(): closing its input closes the TCP connection,
        // so both ends see a failure.
        val streams = RealWebSocket::class.java.getDeclaredField("streams").apply { isAccessible = true }
        all.forEach { c -> (c.socket?.let { streams.get(it) } as? RealWebSocket.Streams)?.source?.close() }
    }

    private fun frame(event: String, dataJson: String, channel: String? = null): String =
        JsonObject().apply {
            addProperty("event", event)
            if (channel != null) addProperty("channel", channel)
            addProperty("data", dataJson)
        }.toString()
}
