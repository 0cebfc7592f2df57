/*
 * Checks how the sync service turns replies from the StandInServer into stored, active layouts,
 * settings and a schedule graph. Each test builds a paired app graph and closes it afterwards.
 * Display replies start from the example display.json and are edited under its data object, so
 * each test changes only what it checks. Failed syncs must leave the last good layout active.
 */
package app.playback

import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.brararen.MainActivity
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer

/** Display configuration and schedule graph pulled from the CMS, polled (also after the player screen stops), or read from the bundle. */
@RunWith(RobolectricTestRunner::class)
class ContentSyncTest {
    private val graph = PairedApp(StandInServer().start())
    private val server = graph.server
    private val sync = graph.syncService

    @After
    fun tearDown() = graph.close()

    /**
     * Parses the example file, applies edit to the data object only, and serialises the whole
     * document again. For example, an edit that sets contentType to media changes data.contentType
     * and keeps every other field from the file.
     */
    private fun exampleDisplay(edit: JsonObject.() -> Unit = {}): String =
        JsonParser.parseString(File("stubs/example/display.json").readText()).asJsonObject.apply {
            getAsJsonObject("data").edit()
        }.toString()

    @Test
    fun displayIsPulledMappedStoredAndActivatedWithTheScreensSettings() = runBlocking {
        // Each screen setting is changed from the example so that its mapping into the API
        // settings and the app config can be seen.
        server.setDisplay("7", exampleDisplay {
            getAsJsonObject("screen").apply {
                addProperty("rotation", 90); addProperty("resolutionWidth", 1280); addProperty("resolutionHeight", 720)
                addProperty("debug_enabled", true); addProperty("record_error_logs", true)
                remove("enable_proof_of_play")   // left out: proof of play stays on by default
            }
            // A server time one hour ahead should give a clock offset of about 3,600,000 ms. It is
            // checked below within one second to allow for the time the sync takes.
            getAsJsonObject("metadata").addProperty("serverTimeUnixMs", System.currentTimeMillis() + 3_600_000)
        })

        sync.syncFromStoredSettings().getOrThrow()

        val layout = graph.layoutRepository.getActiveLayout().first()!!
        assertEquals("api-layout-12", layout.id)
        assertEquals(listOf("101", "102"), layout.zones.map { it.id })
        assertEquals(listOf("api-content-101-201-0", "api-content-101-202-1"), layout.zones[0].contentItems.map { it.id })
        assertEquals(0.6f, layout.zones[0].widthPercent)
        val settings = graph.apiSettings.apiSettings.first()
        assertEquals(90, settings.screenRotation)
        assertEquals(1280 to 720, settings.screenResolutionWidth to settings.screenResolutionHeight)
        assertTrue(graph.appConfig.enableDebugging && graph.appConfig.captureErrorLogs && graph.tracker.trackingEnabled.value)
        assertTrue(abs(graph.clock.offsetMs - 3_600_000) < 1_000)

        // The same content again is no change; no content (204) keeps the stored layout.
        val published = sync.lastPublishedAt
        // An unchanged lastPublishedAt shows the repeated reply was treated as no change.
        sync.syncFromStoredSettings().getOrThrow()
        assertEquals(published, sync.lastPublishedAt)
        server.clearDisplay("7")
        // The empty reply still counts as success for getOrThrow.
        sync.syncFromStoredSettings().getOrThrow()
        assertEquals("api-layout-12", graph.layoutRepository.getActiveLayout().first()!!.id)
    }

    @Test
    fun malformedOrPartialRepliesKeepTheStoredLayout() = runBlocking {
        server.setDisplay("7", exampleDisplay())
        sync.syncFromStoredSettings().getOrThrow()

        // A data object with only contentType has nothing to map, so the sync fails.
        server.setDisplay("7", """{"data":{"contentType":"layout"}}""")
        assertTrue(sync.syncFromStoredSettings().isFailure)
        // An unknown contentType is rejected the same way.
        server.setDisplay("7", exampleDisplay { addProperty("contentType", "carousel") })
        assertTrue(sync.syncFromStoredSettings().isFailure)
        server.failNext("display", 500)
        assertTrue(sync.syncFromStoredSettings().isFailure)
        // After a malformed reply, an unknown type and a server error, the first layout is still
        // the active one.
        assertEquals("api-layout-12", graph.layoutRepository.getActiveLayout().first()!!.id)

        // A single media item with most fields missing: one full-screen zone, ten seconds.
        server.setDisplay("7", exampleDisplay {
            addProperty("contentType", "media")
            add("content", JsonParser.parseString("""{"id":5,"title":"Clip","mime":"video/mp4","url":"clip.mp4"}"""))
        })
        sync.syncFromStoredSettings().getOrThrow()
        val zone = graph.layoutRepository.getActiveLayout().first()!!.zones.single()
        assertEquals(1f to 1f, zone.widthPercent to zone.heightPercent)
        val item = zone.contentItems.single()
        assertEquals(listOf("api-content-7-5-0", "5", "10"), listOf(item.id, item.contentId, item.duration.toString()))
    }

    @Test
    fun scheduleGraphIsPulledWithItsETagAndA304KeepsIt() = runBlocking {
        server.exampleContent("7")

        // The first schedule sync returns the parsed graph: one screen schedule, and its layouts
        // keyed by id.
        val first = sync.syncScheduleFromStoredSettings().getOrThrow()!!
        assertEquals(listOf(1), first.screenSchedules.map { it.id })
        assertEquals(listOf("12"), first.layouts.keys.toList())
        // assertSame rather than assertEquals: a 304 must hand back the very object already held,
        // which scheduleGraphFlow also exposes.
        assertSame(first, sync.syncScheduleFromStoredSettings().getOrThrow())    // 304: the stored graph
        assertSame(first, sync.scheduleGraphFlow.value)

        // Replacing the hash text gives a different schedule body, and the sync returns a new
        // graph with cacheHash example-2.
        server.setSchedule("7", File("stubs/example/schedule.json").readText().replace("example-1", "example-2"))
        assertEquals("example-2", sync.syncScheduleFromStoredSettings().getOrThrow()!!.cacheHash)
    }

    @Test
    fun periodicPollSyncsAtOnceThenWaitsItsIntervalAndStopsWhenTold() = runBlocking {
        server.exampleContent("7")
        val periodic = graph.periodicSync

        periodic.startPeriodicSync()
        // startPeriodicSync polls at once; the schedule graph appearing shows that the first poll
        // has run.
        withTimeout(10_000) { while (sync.scheduleGraphFlow.value == null) delay(50) }
        assertEquals("api-layout-12", graph.layoutRepository.getActiveLayout().first()!!.id)

        // New content waits for the next poll, 300 s away.
        server.setDisplay("7", exampleDisplay { getAsJsonObject("content").addProperty("id", 13) })
        delay(1_000)
        assertEquals("api-layout-12", graph.layoutRepository.getActiveLayout().first()!!.id)

        // Stopping and starting again makes an immediate poll, which picks up the display with
        // content id 13 as api-layout-13.
        periodic.stopPeriodicSync()
        periodic.startPeriodicSync()
        withTimeout(10_000) { while (graph.layoutRepository.getActiveLayout().first()?.id != "api-layout-13") delay(50) }
        // Stopped so the poll does not keep running after the test.
        periodic.stopPeriodicSync()
    }

    @Test
    fun periodicPollStartsAgainWhenThePlayerScreenStartsAgain() {
        server.exampleContent("7")
        graph.pumping { graph.statusManager.sendHeartbeat() } // synced before the player starts
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val players = graph.graph.zonePlayerHolder.get()
            waitFor("the example playing") { players.currentLayout.value?.id == "api-layout-12" }
            // CREATED stops the activity; the poll must start again once the activity is resumed.
            scenario.moveToState(Lifecycle.State.CREATED)
            // From here only a poll can fetch the new display: the heartbeats fail.
            server.failNext("heartbeat", 500, times = 100)
            server.setDisplay("7", exampleDisplay { getAsJsonObject("content").addProperty("id", 13) })
            // Resuming should start the poll again at once, the only path left to fetch content id
            // 13.
            scenario.moveToState(Lifecycle.State.RESUMED)
            waitFor("the poll's new display") { runBlocking { graph.layoutRepository.getActiveLayout().first()?.id } == "api-layout-13" }
        }
    }

    @Test
    fun bundledScreenDisplayLoadsAsTheActiveLayout() = runBlocking {
        // Reads the display bundled with the app rather than a CMS reply.
        sync.syncFromLocalFile().getOrThrow()

        val layout = graph.layoutRepository.getActiveLayout().first()!!
        assertEquals("api-layout-local-1", layout.id)
        assertEquals(listOf("Main", "Ticker"), layout.zones.map { it.name })
        // Each zone holds one item, whose url is inline HTML in a data URL.
        assertTrue(layout.zones.all { it.contentItems.single().url!!.startsWith("data:text/html,") })
    }
}
