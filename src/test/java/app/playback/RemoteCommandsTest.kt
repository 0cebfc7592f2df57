package app.playback

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.Context
import android.os.Process
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowProcess
import stubs.StandInServer

/** The commands of a heartbeat reply run and are acknowledged. */
@RunWith(RobolectricTestRunner::class)
class RemoteCommandsTest {
    private val graph = PairedApp(StandInServer().start())
    private val manager = graph.statusManager

    @After
    fun tearDown() = graph.close()

    @Test
    fun commandsRunAndAreAcknowledgedInTheNextHeartbeat() = graph.pumping {
        // A file in the cache directory that clear_cache must remove; whether it still exists
        // afterwards is the check.
        val cached = File(graph.context.cacheDir, "old.bin").apply { writeText("x") }
        graph.server.queueCommands(
            "7",
            """{"capture_error_logs":true,"wake_screen":true,"clear_cache":true,"set_brightness":40,"set_screen_control_enabled":false}"""
        )
        // The reply to this first heartbeat carries the queued commands, and their effects are
        // read as soon as it returns.
        assertTrue(manager.sendHeartbeat().isSuccess)

        assertTrue(graph.appConfig.captureErrorLogs)
        assertTrue(ShadowPowerManager.getLatestWakeLock()!!.isHeld)
        assertFalse(cached.exists())
        assertEquals(40, graph.brightness.getCurrentBrightnessPercent())
        assertFalse(graph.playerSettings.getScreenControlEnabled())

        // Acknowledgments travel in the following heartbeat, so a second beat is sent and the
        // server's last recorded body is read. capture_screenshot was not queued and reads false.
        // The reported brightness and screen-control flag mirror what the commands set.
        manager.sendHeartbeat()
        val beat = graph.server.heartbeats.last()
        val ack = beat.getAsJsonObject("command_acknowledgment")
        assertTrue(ack["capture_error_logs"].asBoolean && ack["wake_screen"].asBoolean && ack["clear_cache"].asBoolean)
        assertFalse(ack["capture_screenshot"].asBoolean)
        assertEquals(40, beat["current_brightness"].asInt)
        assertFalse(beat["current_screen_control_enabled"].asBoolean)

        // Taken once: the beat after carries none
        manager.sendHeartbeat()
        assertNull(graph.server.heartbeats.last()["command_acknowledgment"])
    }

    @Test
    fun destructiveCommandsAreAcknowledgedBeforeTheProcessGoes() = graph.pumping {
        // clear_data is sent before restart_app, and the acknowledgments list below is indexed in
        // that order.
        graph.server.queueCommands("7", """{"clear_data":true}""")
        manager.sendHeartbeat()
        val am = graph.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        assertTrue(shadowOf(am).isApplicationUserDataCleared)

        // The launcher the relaunch goes to
        val launcher = ComponentName(graph.context.packageName, "io.brararen.SplashActivity")
        // A launcher activity is registered so the relaunch intent has a component to resolve to.
        shadowOf(graph.context.packageManager).apply {
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        graph.server.queueCommands("7", """{"restart_app":true}""")
        manager.sendHeartbeat()
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        assertEquals(launcher, shadowOf(graph.context as Application).nextStartedActivity.component)
        val acks = graph.server.acknowledgments.map { it.getAsJsonObject("command_acknowledgment") }
        assertTrue(acks[0]["clear_data"].asBoolean && acks[1]["restart_app"].asBoolean)
    }
}
