package app.websocket

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import app.playback.PlaybackState
import app.playback.PairedApp
import app.playback.waitFor
import com.google.gson.JsonParser
import io.brararen.MainActivity
import io.brararen.domain.model.Layout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import stubs.StandInServer
import java.io.File
import java.time.Duration

/**
 * Video walls, screen-sync groups and overlays over the stand-in's WebSocket,
 * on the program's graph as screen 7; the test sends what the wall's or group's other screens would.
 */
@RunWith(RobolectricTestRunner::class)
class MultiscreenTest {
    /**
     * item() defaults its image to "image", so every item built without an image argument points
     * at this served file.
     */
    private val server = StandInServer().start().apply { serveFile("media/image.png", File("stubs/example/image.png")) }
    private val paired = PairedApp(server)
    private val graph = paired.graph
    // The zone player manager, as the player screen has it before content arrives
    private val manager = graph.zonePlayerHolder.get()
    /**
     * Work launched here runs as the main looper is idled, so each launch below is followed by
     * runUntil or inRealTime to let it progress.
     */
    private val main = CoroutineScope(Dispatchers.Main)

    /**
     * Only the overlay test builds an activity; the others leave this null and teardown skips the
     * lifecycle calls.
     */
    private var player: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        // The activity is paused, stopped and destroyed in lifecycle order before the WebSocket
        // and the paired app are shut down.
        player?.pause()?.stop()?.destroy()
        graph.webSocketServiceProvider.get().disconnect()
        paired.close()
    }

    /** Screen 7's display: one zone of two images (ids 301, 302), plus a wall or sync group. */
    private fun display(group: String, firstDuration: Int = 60, multiscreen: Boolean = true,
                        items: String = "${item(301, firstDuration, multiscreen)},${item(302, 60, multiscreen)}") = """{"data":{"contentType":"layout",
        "content":{"id":12,"name":"Wall","resolutionWidth":1920,"resolutionHeight":1080,"rotation":0,"version":"1",
          "isMultiscreen":true,"zones":[{"id":101,"name":"Wall","x":"0%","y":"0%","width":"100%","height":"100%",
          "zIndex":1,"transitionType":"none","transitionDuration":0,"items":[$items]}]},
        "schedule":{"id":"1","startAt":null,"endAt":null,"priority":0},
        "screen":{"id":7,"name":"Screen 7","refreshInterval":300,"rotation":0,"version":"1"},
        "metadata":{"generatedAt":"2025-01-01T00:00:00Z","expiresAt":"2099-01-01T00:00:00Z"},$group}}"""

    /**
     * Durations are in seconds here (firstDuration = 2 is read as 2 s in the tests). A null
     * settings argument writes a JSON null for multiscreenSettings.
     */
    private fun item(id: Int, duration: Int, multiscreen: Boolean, image: String = "image", settings: String? = null) = """{"type":"media","id":$id,
        "title":"Item $id","duration":$duration,"contentType":"image","mime":"image/png","url":"${server.url}/media/$image.png",
        "isMultiscreen":$multiscreen,"multiscreenSettings":$settings}"""

    /**
     * displayId 3 is what makes the program join the private-multiscreen.3 channel that the wall
     * tests wait on and push into.
     */
    private fun wall(primary: Boolean) =
        """"multiscreenDisplay":{"displayId":3,"isPrimaryScreen":$primary,"screenCount":2,"primaryScreenId":7}"""

    /** Screen 7 synced from [displayJson], joined to its wall or group, playing its layout. */
    private fun join(displayJson: String, channel: String) {
        server.setDisplay("7", displayJson)
        main.launch { paired.syncService.syncFromStoredSettings() }
        // The subscription has to exist before any pushEvent, or the pushed event would reach no
        // subscriber.
        runUntil(20_000) { server.subscriberCount(channel) > 0 }
        var layout: Layout? = null
        // Polls the repository until a layout is active and keeps it in a variable, so the load
        // below needs no second read.
        runUntil { runBlocking { paired.layoutRepository.getActiveLayout().first() }.also { layout = it } != null }
        main.launch { manager.loadLayout(layout!!) }
        runUntil { manager.zonePlayers.value.isNotEmpty() }
    }

    /** Runs the main looper on virtual time, ten times the wall clock's pace, until [done] holds. */
    private fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
        // waited counts virtual milliseconds: each pass idles 20 ms but sleeps 2 ms, so a 20_000
        // timeout is 20 s of looper time and about 2 s of wall time.
        var waited = 0L
        while (!done()) {
            check(waited < timeoutMs) { "condition not reached after ${timeoutMs}ms" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(2)
            waited += 20
        }
    }

    /** Runs the main looper at the wall clock's pace until [done] holds or [timeoutMs] passes; returns [done]. */
    private fun inRealTime(timeoutMs: Long, done: () -> Boolean = { false }): Boolean {
        // The deadline is wall-clock time, so the timestamps the tests push stay in step with what
        // the program's timers see.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        // Checks done once more after the loop, so a caller learns whether the condition held even
        // when the time ran out.
        return done()
    }

    /**
     * single() throws unless there is exactly one zone player; every display built here has one
     * zone.
     */
    private fun current() = manager.zonePlayers.value.values.single().currentContent.value?.contentId

    /**
     * Each recorded message is an envelope whose data field is itself a JSON string, so it is
     * parsed twice.
     */
    private fun sent(event: String) = server.webSocketMessages.map { JsonParser.parseString(it).asJsonObject }
        .filter { it["event"].asString == event }.map { JsonParser.parseString(it["data"].asString).asJsonObject }

    @Test
    fun primaryBroadcastsEachItemsIndexAndStartTime() {
        // The primary shows item 301 for 2 s, then moves on and tells the wall to play index 1.
        join(display(wall(primary = true), firstDuration = 2), "private-multiscreen.3")
        runUntil(40_000) { current() == "302" }
        val broadcasts = sent("client-multiscreen-play")
        // distinct keeps the order of first appearance, so repeated broadcasts of an index still
        // have to give exactly 0 and then 1.
        assertEquals(listOf(0, 1), broadcasts.map { it["playlistIndex"].asInt }.distinct())
        assertTrue(broadcasts.all { it["displayId"].asInt == 3 && it["playTimestamp"].asLong > 0 })
    }

    @Test
    fun secondaryPlaysTheIndexThePrimaryBroadcastsAndTheContentAMultiscreenPlayNames() {
        join(display(wall(primary = false)), "private-multiscreen.3")
        runUntil(60_000) { current() == "301" }
        // The primary's broadcast, relayed by the server
        var now = System.currentTimeMillis()
        // playTimestamp lies one second ahead, so the secondary schedules the switch to index 1
        // for that moment.
        server.pushEvent("private-multiscreen.3", "client-multiscreen-play",
            """{"contentId":"302","duration":60000,"playTimestamp":${now + 1000},"displayId":3,"playlistIndex":1}""")
        runUntil(30_000) { current() == "302" }
        // The server names the content to play
        now = System.currentTimeMillis()
        server.pushEvent("private-multiscreen.3", "multiscreen.play",
            """{"contentId":"301","duration":60000,"timestamp":${now + 1000},"serverTime":$now,"displayId":3}""")
        runUntil(30_000) { current() == "301" }
    }

    @Test
    fun screenSyncMembersFollowPlayAndAdvanceOfTheirGroupOnly() {
        join(display(""""screenSync":{"syncId":5,"isPrimary":false,"screenCount":2}""", multiscreen = false), "private-screen-sync.5")
        // Real time is needed from here on because the group events carry wall-clock timestamps.
        assertTrue(inRealTime(10_000) { current() == "301" })
        val now = System.currentTimeMillis()
        // syncId 6 belongs to another group; half a second later the item must still be 301.
        server.pushEvent("private-screen-sync.5", "screen-sync.advance", """{"contentId":null,"syncId":6,"timestamp":$now}""")
        inRealTime(500)
        assertEquals("301", current())
        server.pushEvent("private-screen-sync.5", "screen-sync.advance", """{"contentId":null,"syncId":5,"timestamp":$now}""")
        assertTrue(inRealTime(5_000) { current() == "302" })
        val zone = manager.zonePlayers.value.values.single()
        // The advance only selects the next item. The member holds it without playing until the
        // group's play arrives.
        assertTrue(zone.state.value !is PlaybackState.Playing)
        // The server's screen-sync.play (sent once the group's primary is ready) starts the member.
        val at = System.currentTimeMillis()
        // playAt is 500 ms after the server time, so playback should start about half a second
        // after the push.
        server.pushEvent("private-screen-sync.5", "screen-sync.play",
            """{"contentId":"302","duration":60,"timestamp":$at,"playAt":${at + 500},"syncId":5,"serverTime":$at}""")
        assertTrue(inRealTime(8_000) { zone.state.value is PlaybackState.Playing })
        assertEquals("302", current())
    }

    @Test
    fun aGroupMemberWithoutGroupEventsHoldsItsItemUntilItsOwnFallbackPlaysIt() {
        join(display(""""screenSync":{"syncId":5,"isPrimary":false,"screenCount":2}""", firstDuration = 2, multiscreen = false), "private-screen-sync.5")
        runUntil { current() == "301" }
        val zone = manager.zonePlayers.value.values.single()
        // Five seconds is well past item 301's 2 s duration, yet the member neither advances nor
        // starts playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("301", current())
        assertTrue(zone.state.value !is PlaybackState.Playing)
        // No screen-sync.play within 12 s: the member plays the item itself.
        runUntil(10_000) { zone.state.value is PlaybackState.Playing }
        // The fallback plays the held item. It does not skip to the next one.
        assertEquals("301", current())
    }

    @Test
    fun aPausedGroupMemberChangesNoItem() {
        join(display(""""screenSync":{"syncId":5,"isPrimary":false,"screenCount":2}""", firstDuration = 2, multiscreen = false), "private-screen-sync.5")
        runUntil { current() == "301" }
        // After pauseAll, 20 s of looper time, ten times the 2 s duration, must leave the item
        // unchanged.
        main.launch { manager.pauseAll() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertEquals("301", current())
    }

    @Test
    fun aGroupPrimaryPostsPlayReadyAndPlaysOnTheServersScreenSyncPlay() {
        join(display(""""screenSync":{"syncId":5,"isPrimary":true,"screenCount":2}""", multiscreen = false), "private-screen-sync.5")
        val zone = manager.zonePlayers.value.values.single()
        assertTrue(inRealTime(8_000) { zone.state.value is PlaybackState.Playing })
        // playReady holds what the primary posted to the server. The batchId is expected to be
        // built from screen 7, the content id and playAt.
        val ready = server.playReady.first()
        assertEquals("sync-screen-7-content-${ready["contentId"].asString}-${ready["playAt"].asLong}", ready["batchId"].asString)
    }

    /** Overlays from MainActivity's screen: the server's overlay.triggered plays a wall item over the zones for its duration. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun overlayTriggeredPlaysTheItemOverTheScreenForItsDuration() {
        // Writes a solid 320×180 PNG of the given colour and serves it under media/<name>.png. The
        // centre pixel can then be compared with exact colour constants.
        fun png(name: String, color: Int) = server.serveFile("media/$name.png", File.createTempFile(name, ".png").apply {
            outputStream().use { Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        })
        png("green", Color.GREEN)
        png("blue", Color.BLUE)
        png("red", Color.RED)
        // A green item fills the screen; wall items 703 (blue) and 704 (red), their parts for this screen covering it, wait behind it.
        val part = """{"totalScale":1,"scale":1,"offsetX":"0%","offsetY":"0%","position":1,"gridAspectRatio":0.5}"""
        // Item 701 (3600 s, not multiscreen) plays as ordinary content. 703 and 704 are wall items
        // with a part covering this screen, so they only appear as overlays.
        server.setDisplay("7", display(wall(primary = true), items = "${item(701, 3600, false, "green")},${item(703, 60, true, "blue", part)},${item(704, 60, true, "red", part)}"))
        // The first heartbeat syncs the display before the player starts (see DowntimeTest)
        paired.pumping { paired.statusManager.sendHeartbeat() }
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { player = it }
        // Draws the whole decor view into a bitmap and reads its centre pixel, which the overlay
        // covers while it is shown.
        fun centre() = activity.get().window.decorView.let { root ->
            Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }.getPixel(root.width / 2, root.height / 2)
        }
        waitFor("the wall's channel and the green item") {
            server.subscriberCount("private-multiscreen.3") > 0 && manager.zonePlayers.value.isNotEmpty() && centre() == Color.GREEN
        }

        // An id the display does not hold is ignored (after the cache is reloaded and looked up once more).
        val now = System.currentTimeMillis()
        server.pushEvent("private-multiscreen.3", "overlay.triggered", """{"contentId":"999","duration":4000,"startTime":$now,"serverTime":$now}""")
        // uptimeMillis is the looper's virtual clock, so this waits 3 s of program time for the
        // unknown id to be looked up and ignored.
        val later = SystemClock.uptimeMillis() + 3_000
        waitFor("3 s") { SystemClock.uptimeMillis() >= later }
        assertEquals(Color.GREEN, centre())

        val pushedAt = SystemClock.uptimeMillis()
        server.pushEvent("private-multiscreen.3", "overlay.triggered", """{"contentId":"703","duration":10000,"startTime":$now,"serverTime":$now}""")
        waitFor("the overlay's item") { centre() == Color.BLUE }
        waitFor("the overlay's end") { centre() != Color.BLUE }
        // The overlay lasts 10_000 ms. Its end has to come between 10 and 12 s of virtual time
        // after the push.
        assertTrue(SystemClock.uptimeMillis() - pushedAt in 10_000..12_000)
        waitFor("the green item again") { centre() == Color.GREEN }

        // An overlay of another wall item, while one is shown, shows that item
        server.pushEvent("private-multiscreen.3", "overlay.triggered", """{"contentId":"703","duration":10000,"startTime":$now,"serverTime":$now}""")
        // The same item can be triggered again once the earlier overlay has ended.
        waitFor("the overlay's item again") { centre() == Color.BLUE }
        // A second trigger arrives while 703 is still shown, and its item replaces 703 on screen.
        server.pushEvent("private-multiscreen.3", "overlay.triggered", """{"contentId":"704","duration":10000,"startTime":$now,"serverTime":$now}""")
        waitFor("the later overlay's item") { centre() == Color.RED }
    }

    @Test
    fun aPrimaryRelaysItsOwnOverlay() {
        join(display(wall(primary = true)), "private-multiscreen.3")
        runUntil { manager.zonePlayers.value.values.single().currentContent.value != null }
        val item = manager.zonePlayers.value.values.single().currentContent.value!!
        main.launch { manager.showOverlay(item) }
        // The 100 s virtual timeout gives the launched showOverlay and the WebSocket send time to
        // finish.
        runUntil(100_000) { sent("overlay.triggered").isNotEmpty() }
        // The relayed id is expected to carry the api-content- prefix before the item id 301.
        assertEquals("api-content-301", sent("overlay.triggered").single()["contentId"].asString)
        // Item 301's 60 s duration is relayed as 60_000 ms.
        assertEquals(60_000, sent("overlay.triggered").single()["duration"].asLong)
    }
}
