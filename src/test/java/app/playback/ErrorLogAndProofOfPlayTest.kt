/*
 * Follows error logs and play events from capture, through the app's database, to the
 * StandInServer. Error capture stays off until updateFromCommands(true), and repeated or bursting
 * errors of one type are limited. sendPendingLogs then uploads what is pending and clears the
 * count. Play events are written asynchronously, so the test waits for the rows before running
 * ProofOfPlaySyncWorker through the app's worker factory.
 */
package app.playback

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import io.brararen.domain.model.AppState
import io.brararen.domain.model.ContentItemType
import io.brararen.domain.model.ZoneContentItem
import io.brararen.worker.ProofOfPlaySyncWorker
import java.time.Instant
import kotlinx.coroutines.delay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer

/** Error logs and proof of play. */
@RunWith(RobolectricTestRunner::class)
class ErrorLogAndProofOfPlayTest {
    private val graph = PairedApp(StandInServer().start())
    private val errorLogDao = graph.db.errorLogDao()

    @After
    fun tearDown() = graph.close()

    @Test
    fun anErrorIsCapturedOnceStoredUploadedAndMarkedSent() = graph.pumping {
        graph.appConfig.updateFromCommands(true)
        // Two captures of the same exception and type leave one pending row.
        repeat(2) { graph.errorLogs.captureError(IllegalStateException("decoder stalled"), "playback") }
        assertEquals(1, errorLogDao.getPendingCount())

        // sendPendingLogs returns how many logs it uploaded.
        assertEquals(1, graph.errorLogs.sendPendingLogs())
        val sent = graph.server.errorLogs.single()
        assertEquals(listOf("7", "playback", "decoder stalled"), listOf("screenId", "errorType", "message").map { sent[it].asString })
        assertEquals(0, errorLogDao.getPendingCount())
    }

    @Test
    fun captureIsGatedByTheCmsAndRateLimitedPerType() = graph.pumping {
        // Before updateFromCommands(true), capture is off and nothing is stored.
        graph.errorLogs.captureError(RuntimeException("off"), "burst")
        assertEquals(0, errorLogDao.getPendingCount())

        graph.appConfig.updateFromCommands(true)
        repeat(12) { graph.errorLogs.captureError(RuntimeException("e$it"), "burst") }
        graph.errorLogs.captureError(RuntimeException("other"), "playback")
        // Twelve distinct burst errors and one playback error leave 11 rows. Burst stops at ten,
        // and playback is counted apart.
        assertEquals(11, errorLogDao.getPendingCount())
    }

    @Test
    fun playEventsAreRecordedThenSentInABatchAndMarkedSynced() = graph.pumping {
        graph.statusManager.updateAppState(AppState.RUNNING)
        fun item(id: String) = ZoneContentItem(id = id, zoneId = "z1", type = ContentItemType.MEDIA, order = 0, duration = 10, title = id, createdAt = Instant.now())
        graph.tracker.trackContentStarted("z1", item("a"))
        graph.tracker.trackContentCompleted("z1", item("b"))
        graph.tracker.trackContentSkippedJob("z1", item("c"))
        graph.tracker.trackContentFailedJob("z1", item("d"))
        val dao = graph.db.proofOfPlayEventDao()
        // Rows arrive asynchronously, so the loop waits until all four are stored unsynced.
        while (dao.getUnsyncedEvents(100).size < 4) delay(10)

        val worker = TestListenableWorkerBuilder<ProofOfPlaySyncWorker>(graph.context).setWorkerFactory(graph.workerFactory).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        // Each tracker call gives its own event_type; the comparison lowercases it.
        assertEquals(
            mapOf("a" to "started", "b" to "completed", "c" to "skipped", "d" to "failed"),
            graph.server.proofOfPlayEvents.associate { it["content_id"].asString to it["event_type"].asString.lowercase() }
        )
        // A successful batch leaves no row unsynced.
        assertEquals(0, dao.getUnsyncedEvents(100).size)
    }
}
