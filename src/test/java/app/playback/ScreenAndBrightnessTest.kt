package app.playback

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.StandInServer

/** Screenshots of the window and brightness. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenAndBrightnessTest {
    private val graph = PairedApp(StandInServer().start())
    /**
     * setup() takes the activity through to resumed, so its window exists when the providers below
     * are pointed at it.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get().apply {
        setContentView(View(this).apply { setBackgroundColor(Color.RED) })
    }

    @After
    fun tearDown() = graph.close()

    @Test
    fun aScreenshotOfTheWindowIsUploadedAsMultipart() {
        graph.screenshots.windowProvider = { activity.window }
        graph.server.queueCommands("7", """{"capture_screenshot":true}""")
        graph.pumping { graph.statusManager.sendHeartbeat() }

        val deadline = System.currentTimeMillis() + 10_000
        while (graph.server.screenshots.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val jpeg = graph.server.screenshots.single()
        // 0xFF 0xD8 is the JPEG start-of-image marker that every JPEG file begins with.
        assertTrue(jpeg[0] == 0xFF.toByte() && jpeg[1] == 0xD8.toByte())
    }

    @Test
    fun brightnessFollowsChargingAndTheCmsOverrideAndIsReported() {
        val charging = graph.graph.screenshotCapturerProvider.get()
        graph.brightness.windowProvider = { activity.window }
        // As MainActivity does on each charging change
        fun power(action: String): Float {
            graph.context.sendBroadcast(Intent(action))
            shadowOf(Looper.getMainLooper()).idle()
            // -1f, the window default, is expected while charging and 0.7f unplugged.
            graph.pumping { graph.brightness.applyBrightness(charging.chargingStateFlow.value) }
            return activity.window.attributes.screenBrightness
        }
        assertEquals(-1f, power(Intent.ACTION_POWER_CONNECTED))
        assertEquals(0.7f, power(Intent.ACTION_POWER_DISCONNECTED))

        graph.server.queueCommands("7", """{"set_brightness":40}""")
        graph.pumping { graph.statusManager.sendHeartbeat() }
        // After the override of 40 the window reads 0.4f. Plugging in again keeps 0.4f instead of
        // returning to -1f, so the CMS value outranks the charging state.
        assertEquals(0.4f, activity.window.attributes.screenBrightness)
        assertEquals(0.4f, power(Intent.ACTION_POWER_CONNECTED))
        // The following heartbeat reports the percent in use.
        graph.pumping { graph.statusManager.sendHeartbeat() }
        assertEquals(40, graph.server.heartbeats.last()["current_brightness"].asInt)
    }
}
