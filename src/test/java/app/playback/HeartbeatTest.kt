/*
 * Checks the status manager's heartbeats as recorded by the StandInServer. Beats go out in the
 * background once tracking starts, so awaitBeat polls the recorded beats while idling the main
 * looper. Each beat's interval follows the app state: 30 s while running and 300 s when
 * backgrounded. Other tests cover the scheduled heartbeat work, re-registration after repeated 404
 * replies, and a sync started by a reply. The manager's scope is cancelled after each test so no
 * beat outlives it.
 */
package app.playback

import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.gson.JsonObject
import io.brararen.domain.model.AppState
import io.brararen.domain.model.DisplayState
import io.brararen.service.HeartbeatWorker
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer

/** Heartbeats and heartbeat-triggered sync. */
@RunWith(RobolectricTestRunner::class)
class HeartbeatTest {
    private val graph = PairedApp(StandInServer().start())
    private val manager = graph.statusManager

    @After
    fun tearDown() {
        manager.scope.cancel()
        graph.close()
    }

    /**
     * Returns the first recorded beat that matches, rechecking every 10 ms for up to ten seconds.
     * If none matches, it fails and lists every beat seen.
     */
    private fun awaitBeat(predicate: (JsonObject) -> Boolean): JsonObject {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            graph.server.heartbeats.firstOrNull(predicate)?.let { return it }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        throw AssertionError("No such heartbeat in ${graph.server.heartbeats}")
    }

    @Test
    fun beatsCarryStateIntervalAndMetricsAndTheWorkerBeatsInTheBackground() {
        manager.startHeartbeatTracking()
        manager.updateAppState(AppState.RUNNING)
        manager.updateDisplayState(DisplayState.DISPLAYING)

        // A beat already under way when the state changed may carry the earlier interval.
        val beat = awaitBeat { it["display_state"].asString == "displaying" && it["heartbeat_interval"].asInt == 30 }
        assertEquals("running", beat["app_state"].asString)
        val metrics = beat.getAsJsonObject("device_metrics")
        assertEquals("android", metrics["platform"].asString)
        assertEquals(beat["device_id"].asString, metrics["device_id"].asString)

        manager.updateAppState(AppState.BACKGROUNDED)
        assertEquals(300, awaitBeat { it["app_state"].asString == "backgrounded" }["heartbeat_interval"].asInt)

        // Tracking should also have enqueued exactly one unique work named screen_heartbeat.
        val work = WorkManager.getInstance(graph.context).getWorkInfosForUniqueWork("screen_heartbeat").get()
        assertEquals(1, work.size)
        val before = graph.server.heartbeats.size
        // Run directly with the app's worker factory, the worker should add exactly one beat.
        val worker = TestListenableWorkerBuilder<HeartbeatWorker>(graph.context).setWorkerFactory(graph.workerFactory).build()
        assertEquals(ListenableWorker.Result.success(), graph.pumping { worker.doWork() })
        assertEquals(before + 1, graph.server.heartbeats.size)
    }

    @Test
    fun twelveNotFoundBeatsInARowReRegisterTheDevice() = graph.pumping {
        // Twelve 404 replies in a row: the first 11 fail without registering, and the twelfth
        // triggers one registration.
        graph.server.failNext("/heartbeat", 404, times = 12)
        repeat(11) { assertTrue(manager.sendHeartbeat().isFailure) }
        assertEquals(0, graph.server.registrations.size)
        manager.sendHeartbeat()
        assertEquals(1, graph.server.registrations.size)
    }

    @Test
    fun aChangedConfigurationInTheReplyStartsAContentSync() = graph.pumping {
        graph.server.exampleContent("7")
        // A successful beat is all it takes: no sync is called, yet an active layout with zones
        // follows.
        assertTrue(manager.sendHeartbeat().isSuccess)
        val active = graph.layoutRepository.getActiveLayout().first()
        assertTrue(active != null && active.zones.isNotEmpty())
    }
}
