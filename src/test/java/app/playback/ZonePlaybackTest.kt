package app.playback

import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.os.Looper
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.brararen.domain.model.ContentItemType
import io.brararen.domain.model.DeliveryMode
import io.brararen.domain.model.ItemScheduleRule
import io.brararen.domain.model.Layout
import io.brararen.domain.model.Zone
import io.brararen.domain.model.ZoneContentItem
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import stubs.StandInServer

/** Zone playback through the zone player manager, its pool and the zone players, on the program's graph. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ZonePlaybackTest {
    // The device's H.264 decoder is there before the program starts: the graph's codec probe reads
    // the decoders once, when the Application builds the zone player pool.
    init {
        // Kotlin runs init blocks and property initializers in declaration order, so this runs
        // before server and paired are created; moving it below paired would let the probe run
        // first.
        registerAvcDecoder()
    }

    private val server = StandInServer().start()
    private val paired = PairedApp(server)
    private val context = paired.context
    private val graph = paired.graph
    /**
     * A getter, so each use asks the holder again rather than keeping the first instance.
     */
    private val manager get() = graph.zonePlayerHolder.get()
    /**
     * A relative path, resolved against the test's working directory.
     */
    private val example = File("stubs/example")
    /**
     * Calls launched here run only when runUntil or idleFor advances the main looper.
     */
    private val main = CoroutineScope(Dispatchers.Main)

    @Before
    fun setUp() {
        server.serveFile("media/video.mp4", File(example, "video.mp4"))
        server.serveFile("media/image.png", File(example, "image.png"))
    }

    @After
    fun tearDown() = paired.close()

    /**
     * The URL uses file when given, else video.mp4 or image.png by the video flag, while the MIME
     * type follows the video flag alone. So an item served from broken.mp4 still claims video/mp4.
     */
    private fun item(
        id: String, zoneId: String, order: Int, video: Boolean = false, duration: Int = 1, file: String? = null,
        scheduledTime: Long? = null, deliveryMode: DeliveryMode = DeliveryMode.OFFLINE_FULL,
    ) = ZoneContentItem(
        id = id, zoneId = zoneId, type = ContentItemType.MEDIA, duration = duration, order = order, title = id,
        url = "${server.url}/media/" + (file ?: if (video) "video.mp4" else "image.png"),
        mimeType = if (video) "video/mp4" else "image/png", scheduledTime = scheduledTime,
        deliveryMode = deliveryMode, createdAt = Instant.EPOCH,
    )

    private fun zone(id: String, vararg items: ZoneContentItem) = Zone(
        id = id, layoutId = "L", name = id, xPercent = 0f, yPercent = 0f, widthPercent = 1f, heightPercent = 1f,
        zIndex = 0, contentItems = items.toList(), createdAt = Instant.EPOCH, updatedAt = Instant.EPOCH,
    )

    /**
     * Tests that need a layout replaced pass a new version together with different zones.
     */
    private fun layout(vararg zones: Zone, version: String = "1") =
        Layout("L", "Layout", version = version, zones = zones.toList(), createdAt = Instant.EPOCH, updatedAt = Instant.EPOCH)

    private fun play(layout: Layout): Map<String, ZonePlayerController> {
        main.launch { manager.loadLayout(layout) }
        // Both conditions are checked so that the map returned, keyed by zone id, belongs to this
        // layout.
        runUntil { manager.currentLayout.value == layout && manager.zonePlayers.value.size == layout.zones.size }
        return manager.zonePlayers.value
    }

    /** The ids a zone shows, in order, until [count] changes were seen. */
    private fun ZonePlayerController.sequence(count: Int): List<String> {
        val seen = mutableListOf<String>()
        runUntil {
            // Only changes of the current id are recorded, so an item held across many polls
            // counts once. Neighbouring items here never share an id, so a repeat in the list
            // means the playlist looped.
            currentContent.value?.id?.let { if (seen.lastOrNull() != it) seen += it }
            seen.size >= count
        }
        return seen
    }

    @Test
    fun eachZoneLoopsItsPlaylistOnItemDurationsAndResumesItsPositionAfterARestart() {
        val layout = layout(zone("z1", item("a", "z1", 0), item("b", "z1", 1, video = true)), zone("z2", item("c", "z2", 0)))
        val players = play(layout)
        val z1 = players.getValue("z1")
        // Five changes over two items: a, b, then the loop back to the start, twice.
        assertEquals(listOf("a", "b", "a", "b", "a"), z1.sequence(5))
        assertEquals("c", players.getValue("z2").currentContent.value?.id)

        // The video is decoded by the H.264 decoder.
        var exo: ExoPlayer? = null
        // Waits until the video item is current and its decoder has queued input, so the format
        // read below comes from real decoding.
        runUntil {
            exo = z1.activePlayerFlow.value
            z1.currentContent.value?.id == "b" && (exo?.videoDecoderCounters?.queuedInputBufferCount ?: 0) > 0
        }
        assertEquals("video/avc", exo!!.videoFormat?.sampleMimeType)

        // Players built afresh resume the zone where it stopped.
        main.launch { manager.releaseAll() }
        // Once the map is empty, playing the same layout builds new controllers. z1 must start at
        // b, where it stopped, not at a.
        runUntil { manager.zonePlayers.value.isEmpty() }
        val restarted = play(layout).getValue("z1")
        runUntil { restarted.currentContent.value != null }
        assertEquals("b", restarted.currentContent.value?.id)
    }

    @Test
    fun itemsOffScheduleAreSkippedAndAZoneWithNothingOnScheduleCollapses() {
        // One day in milliseconds ahead, so the item "later" is not yet due.
        val tomorrow = System.currentTimeMillis() + 86_400_000L
        val players = play(layout(
            zone("z1", item("a", "z1", 0), item("later", "z1", 1, scheduledTime = tomorrow), item("b", "z1", 2)),
            zone("z2", item("c", "z2", 0)).copy(schedules = listOf(ItemScheduleRule(1, startDate = "2999-01-01"))),
            zone("z3", item("d", "z3", 0)),
        ))
        // "later" never shows in z1. z2's rule starts in 2999, so nothing in it is on schedule and
        // it leaves the active set, leaving z1 and z3.
        assertEquals(listOf("a", "b", "a", "b"), players.getValue("z1").sequence(4))
        runUntil { manager.activeZoneIdsState.value == setOf("z1", "z3") }
    }

    @Test
    fun liveOnlyItemsAreSkippedWhileOffline() {
        // Takes the device offline: the shadow drops its networks and each registered callback
        // hears the loss, the reverse of PairedApp's online step.
        val cm = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        val network = context.getSystemService(ConnectivityManager::class.java)!!.activeNetwork!!
        cm.clearAllNetworks()
        cm.networkCallbacks.forEach { it.onLost(network) }
        val players = play(layout(zone("z1",
            item("a", "z1", 0), item("live", "z1", 1, deliveryMode = DeliveryMode.LIVE_ONLY), item("b", "z1", 2),
        )))
        // "live" is skipped while offline, so z1 alternates between a and b.
        assertEquals(listOf("a", "b", "a"), players.getValue("z1").sequence(3))
    }

    @Test
    fun aChangedLayoutIsSwappedInOnceItsMediaIsCachedAndAnUnchangedOneKeepsPlaying() {
        // A second URL for the same image, so the changed layout needs a download the old one did
        // not.
        server.serveFile("media/new.png", File(example, "image.png"))
        val old = layout(zone("z1", item("a", "z1", 0), item("b", "z1", 1)))
        val before = play(old).getValue("z1")
        runUntil { before.currentContent.value != null }

        // A layout equal to the old one, with copied zones, must keep the very same controller.
        play(old.copy(zones = old.zones.map { it.copy() }))
        assertSame(before, manager.zonePlayers.value.getValue("z1"))

        val changed = layout(zone("z1", item("n", "z1", 0, file = "new.png")), version = "2")
        val after = play(changed).getValue("z1")
        assertNotSame(before, after)
        runUntil { after.currentContent.value?.id == "n" }
        // The new item's file is found in the video cache by its URL once n is showing.
        assertNotNull(VideoCacheManager(context).findCachedFile("${server.url}/media/new.png", isVideo = false))
    }

    @Test
    fun pauseAllHoldsEveryZoneAndResumeGoesOn() {
        val z1 = play(layout(zone("z1", item("a", "z1", 0), item("b", "z1", 1)))).getValue("z1")
        runUntil { z1.currentContent.value?.id == "a" }
        main.launch { manager.pauseAll() }
        // Three seconds of virtual time is longer than a 1 s item, so a still showing afterwards
        // means the pause held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("a", z1.currentContent.value?.id)

        main.launch { manager.playAll() }
        // After playAll, b must appear within 3 s of looper time.
        runUntil(timeoutMs = 3_000) { z1.currentContent.value?.id == "b" }
    }

    @Test
    fun aFailingVideoIsRetriedOnFreshPlayersThenSkippedAndTheErrorIsLogged() {
        server.serveFile("media/broken.mp4", File(example, "page.html"))
        paired.appConfig.updateFromCommands(captureErrorLogs = true)
        val z1 = play(layout(zone("z1", item("v", "z1", 0, video = true, file = "broken.mp4"), item("a", "z1", 1))))
            .getValue("z1")
        runUntil { z1.activePlayerFlow.value != null }
        val first = z1.activePlayerFlow.value
        runUntil { z1.currentContent.value?.id == "a" }
        // A different ExoPlayer once a is showing shows that a fresh player was built. The test
        // then waits for a logged error of type player_error.
        assertNotSame(first, z1.activePlayerFlow.value)
        runUntil { server.errorLogs.any { it.get("errorType").asString == "player_error" } }
    }

    @Test
    fun memoryPressureReleasesTheIdlePreloadPlayer() {
        // 4 GiB total and 2 GiB available, written as shifts by 30.
        shadowOf(context.getSystemService(ActivityManager::class.java)).setMemoryInfo(
            ActivityManager.MemoryInfo().apply { totalMem = 4L shl 30; availMem = 2L shl 30 }
        )
        val z1 = play(layout(zone("z1", item("a", "z1", 0), item("b", "z1", 1, video = true)))).getValue("z1")
        // The test waits for errorFlow to be set, then expects a critical trim to clear it.
        runUntil { z1.errorFlow.value != null }
        paired.app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        assertNull(z1.errorFlow.value)
        // The next layout's zone player gets a preload player of its own; low memory releases it too
        val z2 = play(layout(zone("z2", item("c", "z2", 0), item("d", "z2", 1, video = true)), version = "2")).getValue("z2")
        runUntil { z2.errorFlow.value != null }
        paired.app.onLowMemory()
        assertNull(z2.errorFlow.value)
    }

    @Test
    fun scheduleAnchoredSyncStartsTheItemAndOffsetTheAnchorGives() {
        // Builds a display response from the example JSON, with server time set to now and a
        // schedule-mode sync anchored 3 s earlier. It is synced before play so the clock holds an
        // offset.
        val now = System.currentTimeMillis()
        val display = JsonParser.parseString(File(example, "display.json").readText()).asJsonObject
        display.getAsJsonObject("data").apply {
            getAsJsonObject("metadata").addProperty("serverTimeUnixMs", now)
            add("screenSync", JsonObject().apply {
                addProperty("syncId", 1); addProperty("syncMode", "schedule"); addProperty("scheduleStartTimeMs", now - 3_000)
            })
        }
        server.setDisplay("7", display.toString())
        // getOrThrow makes a failed sync fail the test here, not later.
        runBlocking { paired.syncService.syncFromApi("7").getOrThrow() }
        assertTrue(paired.clock.hasOffset)

        // A 6 s cycle anchored 3 s ago: the second item, 1 s in.
        val z1 = play(layout(zone("z1", item("a", "z1", 0, duration = 2), item("b", "z1", 1, duration = 2), item("c", "z1", 2, duration = 2))))
            .getValue("z1")
        // 3 s into a 2+2+2 s cycle: a covers 0–2 s and b covers 2–4 s, so b at 1 s. The 1 000–2
        // 000 ms window allows for time passing before the check.
        runUntil { z1.state.value is PlaybackState.Playing }
        val playing = z1.state.value as PlaybackState.Playing
        assertEquals("b", playing.contentId)
        assertTrue("offset ${playing.position}", playing.position in 1_000L until 2_000L)
        assertEquals("b", z1.currentContent.value?.id)
    }

    /** Runs the main looper on virtual time until [done] holds, letting IO threads work in between. */
    private fun runUntil(timeoutMs: Long = 20_000, stepMs: Long = 50, done: () -> Boolean) {
        // waited counts looper time only: 20 s is 400 steps of 50 ms, each with a 2 ms real sleep
        // that lets IO threads run.
        var waited = 0L
        while (!done()) {
            check(waited < timeoutMs) { "condition not reached after ${timeoutMs}ms" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            Thread.sleep(2)
            waited += stepMs
        }
    }
}

/**
 * An H.264 decoder on Robolectric's MediaCodec shadows, so ExoPlayer decodes the example video. The platform
 * caches the codec list; a list read before (the program's codec probe at start) is dropped, and so are
 * ExoPlayer's decoder lists, which it keeps process-wide (an earlier test's may name a decoder gone since).
 */
internal fun registerAvcDecoder() {
    // Both caches are cleared before the codec is added, so the reset cannot drop the entry added
    // below.
    MediaCodecUtil.clearDecoderInfoCache()
    ShadowMediaCodecList.reset()
    // 1920×1080 at High profile, level 4.2: the format and profile the decoder declares it
    // accepts.
    val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)
    val level = CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel42 }
    ShadowMediaCodecList.addCodec(
        MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder").setIsEncoder(false).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false)
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).setProfileLevels(arrayOf(level)).build()
        ).build()
    )
    // The codec config copies each input buffer straight to output; 100_000 sizes the input and
    // output buffers.
    ShadowMediaCodec.addDecoder("test.avc.decoder", ShadowMediaCodec.CodecConfig(100_000, 100_000) { input, output -> output.put(input) })
}
