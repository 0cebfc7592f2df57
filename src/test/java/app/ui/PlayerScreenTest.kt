package app.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import app.playback.PairedApp
import app.playback.registerAvcDecoder
import app.playback.waitFor as waitOnMainLooper
import com.google.gson.JsonParser
import io.brararen.MainActivity
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.StandInServer
import stubs.StandInTls

/** The player screen and the update dialog over it, as MainActivity shows them, against the stand-in CMS. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    // Paired with screen 7 at the stand-in and online, on the program's own graph
    private val paired = PairedApp(StandInServer().start())
    private val server = paired.server
    private val app = paired.app
    private val example = File("stubs/example")

    @After
    fun tearDown() = paired.close()

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** The shared main-looper wait, with Compose idle before each look. */
    private fun waitFor(what: String, condition: () -> Boolean) = waitOnMainLooper(what) { compose.waitForIdle(); condition() }

    /** A heartbeat as the program sends it. */
    private fun heartbeat() = paired.pumping { paired.statusManager.sendHeartbeat() }

    private fun <T : View> View.all(type: Class<T>): List<T> =
        (if (type.isInstance(this)) listOf(type.cast(this)!!) else emptyList()) +
            ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(type) } } ?: emptyList())

    /** A view's bounds inside the activity's content. */
    private fun View.bounds(root: View): Rect {
        val at = IntArray(2).also { getLocationInWindow(it) }
        val origin = IntArray(2).also { root.getLocationInWindow(it) }
        return Rect(at[0] - origin[0], at[1] - origin[1], at[0] - origin[0] + width, at[1] - origin[1] + height)
    }

    private fun item(id: Int, type: String, file: String, mime: String?) =
        """{"type":"$type","id":$id,"title":"T$id","duration":3,"contentType":"$type","mime":${mime?.let { "\"$it\"" }},""" +
            """"url":"${server.url}/$file","indexPath":"index.html","version":"1","isMultiscreen":false}"""

    /** The stand-in serves screen 7 the example display with these zones: id -> x, y, width, height (percent) and items. */
    private fun show(zones: Map<Int, Pair<List<Int>, List<String>>>, recordErrorLogs: Boolean = false) {
        val display = JsonParser.parseString(File(example, "display.json").readText()).asJsonObject
        display.getAsJsonObject("data").getAsJsonObject("screen").addProperty("record_error_logs", recordErrorLogs)
        display.getAsJsonObject("data").getAsJsonObject("content").add("zones", JsonParser.parseString(
            zones.entries.joinToString(",", "[", "]") { (id, z) ->
                val (p, items) = z
                """{"id":$id,"name":"Z$id","x":"${p[0]}%","y":"${p[1]}%","width":"${p[2]}%","height":"${p[3]}%",""" +
                    """"zIndex":$id,"transitionType":"none","transitionDuration":0,"items":${items.joinToString(",", "[", "]")}}"""
            }
        ))
        server.setDisplay("7", display.toString())
    }

    /** Whether the example image's orange square is drawn at x, y. */
    private fun orangeAt(root: View, x: Int, y: Int): Boolean {
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        return bitmap.getPixel(x, y).let { Color.red(it) > 200 && Color.green(it) in 120..190 && Color.blue(it) < 64 }
    }

    /** Each zone sits at its percentages and plays its items: image and video; web page, HTML package and advert. */
    @Test
    fun zonesSitAtTheirPercentagesAndEachItemKindRenders() {
        registerAvcDecoder()
        listOf("image.png", "video.mp4", "page.html").forEach { server.serveFile("media/$it", File(example, it)) }
        server.serveFile("ads/ad.html", File(example, "page.html"))
        val zip = File.createTempFile("package", ".zip").apply {
            ZipOutputStream(outputStream()).use { it.putNextEntry(ZipEntry("index.html")); it.write(File(example, "page.html").readBytes()) }
        }
        server.serveFile("packages/p.zip", zip)
        // zone id -> x, y, width, height (percent) and its items; two zones, as many as the pool keeps without codec data
        val zones = mapOf(
            1 to (listOf(5, 10, 40, 80) to listOf(item(11, "media", "media/image.png", "image/png"), item(12, "media", "media/video.mp4", "video/mp4"))),
            2 to (listOf(50, 0, 50, 100) to listOf(
                item(13, "web-page", "media/page.html", "text/html"), item(14, "html-package", "packages/p.zip", null),
                item(15, "advert", "ads/ad.html", null),
            )),
        )
        show(zones)

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var activity: Activity
            scenario.onActivity { activity = it }
            val root = activity.findViewById<View>(android.R.id.content)!!
            fun expected(zone: Int) = zones.getValue(zone).first.let { p ->
                Rect(root.width * p[0] / 100, root.height * p[1] / 100, root.width * (p[0] + p[2]) / 100, root.height * (p[1] + p[3]) / 100)
            }
            fun assertBounds(zone: Int, actual: Rect) = listOf(actual.left, actual.top, actual.right, actual.bottom)
                .zip(expected(zone).let { listOf(it.left, it.top, it.right, it.bottom) })
                .forEach { (a, e) -> assertEquals("zone $zone: $actual", e.toFloat(), a.toFloat(), 1f) }
            fun webView(url: String) = root.all(WebView::class.java).firstOrNull { shadowOf(it).lastLoadedUrl == url }

            // The image: its node fills zone 1 and its orange square is drawn in the zone's middle.
            waitFor("the image's pixels") { orangeAt(root, expected(1).centerX(), expected(1).centerY()) }
            compose.onAllNodesWithContentDescription("T11").fetchSemanticsNodes().map { it.boundsInRoot }
                .forEach { assertBounds(1, Rect(it.left.toInt(), it.top.toInt(), it.right.toInt(), it.bottom.toInt())) }
            // The video decodes onto a texture surface in zone 1.
            fun video() = root.all(PlayerView::class.java).firstOrNull { (it.player as? ExoPlayer)?.videoFormat?.sampleMimeType == "video/avc" }
            waitFor("the video") { video() != null }
            assertTrue(video()!!.videoSurfaceView is TextureView)
            assertBounds(1, video()!!.bounds(root))
            // Web page, HTML package (from its extracted folder) and advert, each in a WebView filling zone 2. Under
            // Robolectric a WebView takes no frame of its own (its provider would), so the view holding it is measured.
            for (url in listOf("${server.url}/media/page.html", "https://appassets.androidplatform.net/assets/index.html", "${server.url}/ads/ad.html")) {
                waitFor(url) { webView(url) != null }
                assertBounds(2, (webView(url)!!.parent as View).bounds(root))
            }
        }
    }

    /** A 3 s video that fails to play (a page served as video/mp4) is retried, then given up on and reported to the CMS; the zone goes on to its image. */
    @Test
    fun aFailingVideoIsRetriedThenSkippedAndTheGiveUpIsReported() {
        server.serveFile("media/broken.mp4", File(example, "page.html"))
        server.serveFile("media/image.png", File(example, "image.png"))
        show(mapOf(1 to (listOf(0, 0, 100, 100) to listOf(
            item(21, "media", "media/broken.mp4", "video/mp4"), item(22, "media", "media/image.png", "image/png"),
        ))), recordErrorLogs = true)

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var root: View
            scenario.onActivity { root = it.findViewById(android.R.id.content)!! }
            // The retry's backoff runs on the Compose clock: it moves with the looper.
            waitFor("the image") { compose.mainClock.advanceTimeBy(200); orangeAt(root, root.width / 2, root.height / 2) }
            waitFor("the give-up at the CMS") {
                compose.mainClock.advanceTimeBy(200)
                paired.pumping { paired.errorLogs.sendPendingLogs() } // what the program's 5-minute upload does
                server.errorLogs.any { it["errorType"].asString == "player_error_final" }
            }
        }
    }

    /** The notice is offered; Later and Dismiss are acknowledged, a dismissed version stays ignored; Update Now downloads with progress and Install hands the APK to the installer. */
    @Test
    fun updateDialogOffersDownloadsAndInstallsAndKeepsTheUsersChoice() {
        StandInTls.trustOnThisHost()
        val apkHost = StandInServer(https = true).start()
        val apk = File.createTempFile("app", ".apk").apply { writeBytes(Random.nextBytes(64 * 1024)) }
        apkHost.serveFile("updates/app.apk", apk, bytesPerSecond = 32 * 1024L)
        fun offer(id: Int, version: String) {
            server.queueUpdate("7", """{"upgrade_request_id":$id,"version":"$version","download_url":"${apkHost.url}/updates/app.apk"}""")
            heartbeat()
        }
        val partway = SemanticsMatcher("1-99%") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("[1-9][0-9]?%").matches(it.text) }
        }
        fun acknowledged(id: Int, type: String) = server.heartbeats.any { beat ->
            beat.getAsJsonObject("update_response")?.let { it["upgrade_request_id"].asInt == id && it["response_type"].asString == type } == true
        }

        /** Offers 0.7.0 as request [id], answers with [button] and checks the next heartbeat carries [type]. */
        fun answer(id: Int, button: String, type: String) {
            offer(id, "0.7.0")
            waitFor("offer $id") { shown("Version 0.7.0 is ready to install.") }
            compose.onNodeWithText(button).performClick()
            waitFor("the dialog to close") { !shown("App Update Available") }
            heartbeat()
            assertTrue(acknowledged(id, type))
        }

        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("the player") { shown("No active layout") }
            answer(1, "Later", "defer")
            answer(2, "Dismiss", "ignore")
            assertTrue(app.getSharedPreferences("app_updates", 0).getString("ignored_versions", "")!!.contains("0.7.0"))
            offer(3, "0.7.0")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertFalse(shown("App Update Available"))

            offer(4, "0.8.0")
            waitFor("the newer offer") { shown("Version 0.8.0 is ready to install.") }
            compose.onNodeWithText("Update Now").performClick()
            waitFor("download progress") { shown("Downloading Update") && compose.onAllNodes(partway).fetchSemanticsNodes().isNotEmpty() }
            waitFor("the downloaded update") { shown("Version 0.8.0 has been downloaded and is ready to install.") }
            compose.onNodeWithText("Install").performClick()
            waitFor("the installer") { shown("Installing Update") }
            val install = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals(apk.readBytes().toList(), app.contentResolver.openInputStream(install.data!!)!!.readBytes().toList())
        }
        apkHost.close()
    }
}
