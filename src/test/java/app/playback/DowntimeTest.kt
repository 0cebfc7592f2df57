package app.playback

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.brararen.MainActivity
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import stubs.StandInServer

/** A downtime rule from the CMS blanks the player screen, and playback resumes once it is over. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DowntimeTest {
    private val server = StandInServer().start()
    private val paired = PairedApp(server)
    private var player: ActivityController<MainActivity>? = null

    /** The player closes (its view models' work ends on the main looper, before the next test). */
    @After
    fun tearDown() {
        player?.pause()?.stop()?.destroy()
        paired.close()
    }

    private fun screen(activity: Activity): Bitmap {
        val root = activity.window.decorView
        return Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
    }

    @Test
    fun aDowntimeRuleBlanksTheScreenAndPlaybackResumesAfterIt() {
        // The example layout, and a downtime exception (UTC time of day) that ends 30 s from now
        val end = Instant.now().plusSeconds(30).truncatedTo(ChronoUnit.SECONDS)
        val time = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneOffset.UTC)
        server.exampleContent("7")
        val schedule = JsonParser.parseString(File("stubs/example/schedule.json").readText()).asJsonObject
        schedule.getAsJsonObject("data").getAsJsonArray("screenSchedules").add(JsonObject().apply {
            addProperty("id", 2); addProperty("name", "Closed"); addProperty("type", "downtime"); addProperty("priority", 10)
            addProperty("isException", true); addProperty("isActive", true); addProperty("timezone", "UTC")
            addProperty("startTime", time.format(end.minusSeconds(90))); addProperty("endTime", time.format(end))
        })
        server.setSchedule("7", schedule.toString())
        // The device has its H.264 decoder, and its first heartbeat has synced its content and schedule,
        // then the player starts (a sync during the player's start-up can leave it without an active
        // layout for a moment: the update writes the layout inactive before activating it again).
        registerAvcDecoder()
        paired.pumping { paired.statusManager.sendHeartbeat() }

        // Frames come only as the clock is advanced: a spinner's endless frames would otherwise
        // advance the clock themselves and keep the main looper busy for ever.
        ShadowChoreographer.setPaused(true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { player = it }.get()
        val manager = paired.graph.zonePlayerHolder.get()
        // The zones have their content, and the screen stays black
        waitFor("the zones' content") { manager.zonePlayers.value.values.let { it.isNotEmpty() && it.all { z -> z.currentContent.value != null } } }
        waitFor("the blank screen") { screen(main).let { s -> IntArray(s.width * s.height).also { s.getPixels(it, 0, s.width, 0, 0, s.width, s.height) } }.all { it == Color.BLACK } }
        // The example image's orange square comes back once the downtime is over.
        val clock = paired.clock
        waitFor("the example image") {
            screen(main).getPixel((main.window.decorView.width * 0.3f).toInt(), main.window.decorView.height / 2)
                .let { Color.red(it) > 200 && Color.green(it) in 120..190 && Color.blue(it) < 64 }
                .also { shown -> check(!shown || clock.getNowMs() > end.toEpochMilli()) { "shown during the downtime" } }
        }
    }
}
