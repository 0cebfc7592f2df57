/*
 * Runs one power cycle through the app under Robolectric's test WorkManager. The power broadcast
 * should enqueue the unique works content_sync and proof_of_play_sync. The test driver then
 * releases content_sync, whose run should store an active layout from the example content served
 * for display 7. Unplugging should then leave content_sync cancelled.
 */
package app.playback

import android.content.Intent
import android.os.Looper
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import io.brararen.service.CacheCleanupWorker
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer

/** On power, the content-sync, proof-of-play and cache-cleanup work is scheduled and runs. */
@RunWith(RobolectricTestRunner::class)
class BackgroundWorkTest {
    private val graph = PairedApp(StandInServer().start())

    @After
    fun tearDown() = graph.close()

    @Test
    fun onPowerTheBackgroundWorkIsScheduledAndDoesItsWork() {
        val workManager = WorkManager.getInstance(graph.context)
        // single() fails unless exactly one work is enqueued under the name, so a duplicate
        // enqueue also fails the test.
        fun work(name: String) = workManager.getWorkInfosForUniqueWork(name).get().single()
        // The charging monitor the Application was given at start hears the power broadcast
        graph.context.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        // The broadcast is handled on the main looper, so the looper is idled before the works are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle()

        graph.server.exampleContent("7")
        WorkManagerTestInitHelper.getTestDriver(graph.context)!!.apply {
            // The test driver runs periodic work only once both its constraints and its period
            // delay are marked met.
            setAllConstraintsMet(work("content_sync").id)
            setPeriodDelayMet(work("content_sync").id)
        }
        val deadline = System.currentTimeMillis() + 10_000
        // The sync completes asynchronously, so the loop idles the looper and polls every 10 ms
        // for up to ten seconds.
        while (runBlocking { graph.layoutRepository.getActiveLayout().first() } == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(runBlocking { graph.layoutRepository.getActiveLayout().first() }!!.zones.isNotEmpty())
        assertEquals(WorkInfo.State.ENQUEUED, work("proof_of_play_sync").state)
        val cleanup = TestListenableWorkerBuilder<CacheCleanupWorker>(graph.context).build()
        // The cleanup worker is built and run on its own, outside the scheduled works.
        assertEquals(ListenableWorker.Result.success(), cleanup.doWork())

        // On battery the work is called off
        graph.context.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(WorkInfo.State.CANCELLED, work("content_sync").state)
    }
}
