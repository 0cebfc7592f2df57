/*
 * Runs the WebSocket service from a PairedApp graph against a local server and checks its
 * behaviour through what that server records. setUp fills the fields the service reads when it
 * connects, so every test sets them before calling connectWebSocket, and tearDown disconnects
 * before closing the paired app. The socket works on its own threads, so each check polls with
 * waitFor instead of asserting at once.
 */
package app.websocket

import app.playback.PairedApp
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer
import java.util.concurrent.CopyOnWriteArrayList

/** WebSocket upkeep and the listener's validation of incoming events. */
@RunWith(RobolectricTestRunner::class)
class WebSocketServiceTest {
    private val paired = PairedApp(StandInServer().start())
    private val server = paired.server
    /**
     * The service comes from the graph's provider, and the tests read and write its fields
     * directly.
     */
    private val service = paired.graph.webSocketServiceProvider.get()

    @Before
    fun setUp() {
        // Multiscreen id "3" gives the ".3" channel names used below, and device key "7" and
        // screen count 2 come back in the registration payload.
        service.websocketUrl = server.wsUrl
        service.deviceKey = "7"
        service.multiscreenId = "3"
        service.screenCount = 2
    }

    @After
    fun tearDown() {
        // The socket is closed from the client side first, and only then is the server shut down.
        service.disconnect()
        paired.close()
    }

    /**
     * Polls every 20 ms until the condition holds and throws IllegalStateException once the
     * deadline passes, so the 5 000 ms default allows about 250 checks.
     */
    private fun waitFor(timeoutMs: Long = 5_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in ${timeoutMs}ms" }
            Thread.sleep(20)
        }
    }

    /**
     * Parses each frame the client has sent as a JSON object and keeps the ones whose "event"
     * field matches. The "data" field is itself a JSON string, so callers parse it a second time.
     */
    private fun sent(event: String) = server.webSocketMessages.map { JsonParser.parseString(it).asJsonObject }
        .filter { it["event"].asString == event }

    @Test
    fun connectsSubscribesAnswersPingsBeatsAndReconnects() {
        // broadcasting/auth fails for both private channels: the public ones are subscribed.
        server.failNext("broadcasting/auth", 500, times = 2)
        service.connectWebSocket()
        // Both auth calls fail, so the service ends up on the unprefixed public channels.
        waitFor { server.subscriberCount("multiscreen") == 1 && server.subscriberCount("multiscreen.3") == 1 }
        assertEquals(ConnectionState.CONNECTED, service.connectionState.value)
        // single() also asserts that exactly one registration was sent.
        val register = JsonParser.parseString(sent("client-register-device").single()["data"].asString).asJsonObject
        assertEquals("7", register["deviceId"].asString)
        assertEquals(2, register["screenCount"].asInt)
        assertTrue(service.heartbeatJob!!.isActive)

        server.pingSockets()
        waitFor { sent("pusher:pong").isNotEmpty() }
        // Called directly so the test does not wait for the heartbeat job's own interval.
        service.sendHeartbeat()
        waitFor { sent("client-heartbeat").isNotEmpty() }
        assertEquals("7", JsonParser.parseString(sent("client-heartbeat").single()["data"].asString).asJsonObject["deviceId"].asString)

        // The server drops the socket: the service reconnects and subscribes the private channels.
        server.dropSockets()
        // The longer timeout leaves room for the reconnect delay. Both auth failures have been
        // used up, so the private channels now subscribe.
        waitFor(20_000) { server.subscriberCount("private-multiscreen") == 1 && server.subscriberCount("private-multiscreen.3") == 1 }
        assertEquals(ConnectionState.CONNECTED, service.connectionState.value)
        assertEquals("private-multiscreen", service.currentChannel)
    }

    @Test
    fun eventsWithDurationsOrTimesOutOfRangeAreDropped() {
        // The callbacks run on the socket's thread while the test thread reads these lists, hence
        // the copy-on-write lists.
        val plays = CopyOnWriteArrayList<MultiscreenPlayMessage>()
        val overlays = CopyOnWriteArrayList<ShowOverlayMessage>()
        val clientPlays = CopyOnWriteArrayList<ClientMultiscreenPlayMessage>()
        service.multiscreenPlayCallback = { plays += it }
        service.overlayCallback = { overlays += it }
        service.clientMultiscreenPlayCallback = { clientPlays += it }
        service.connectWebSocket()
        // The events are pushed only after the subscription exists, so none are lost.
        waitFor { server.subscriberCount("private-multiscreen.3") == 1 }

        val now = System.currentTimeMillis()
        val day = 86_400_000L
        fun play(id: String, duration: Long, timestamp: Long, displayId: Int = 3) = server.pushEvent("private-multiscreen.3", "multiscreen.play",
            """{"contentId":"$id","duration":$duration,"timestamp":$timestamp,"serverTime":$now,"displayId":$displayId}""")
        fun overlay(id: String, duration: Long) = server.pushEvent("private-multiscreen.3", "overlay.triggered",
            """{"contentId":"$id","duration":$duration,"startTime":$now,"serverTime":$now}""")
        // Each of these events should be rejected: zero duration, one day plus 1 ms, a timestamp a
        // day and a minute old, displayId 4 against wall 3, an overlay longer than a day, and a
        // client play two days ahead.
        play("zero", 0, now)
        play("long", day + 1, now)
        play("old", 5_000, now - day - 60_000)
        play("other-wall", 5_000, now, displayId = 4)
        overlay("long", day + 1)
        server.pushEvent("private-multiscreen.3", "client-multiscreen-play",
            """{"contentId":"9","duration":5000,"playTimestamp":${now + 2 * day},"displayId":3,"playlistIndex":0}""")
        // The valid events come last on the same socket, so once they arrive the earlier events
        // have already been handled. The empty clientPlays check depends on this ordering.
        play("ok", 5_000, now)
        overlay("ok", 5_000)
        waitFor { plays.isNotEmpty() && overlays.isNotEmpty() }

        assertEquals(listOf("ok"), plays.map { it.contentId })
        assertEquals(listOf("ok"), overlays.map { it.contentId })
        assertTrue(clientPlays.isEmpty())
    }
}
