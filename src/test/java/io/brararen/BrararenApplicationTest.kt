package io.brararen

import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.TestListenableWorkerBuilder
import io.brararen.service.HeartbeatWorker
import io.brararen.worker.ProofOfPlaySyncWorker
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J2: the Application is built from the graph and gives WorkManager the graph's worker factory. */
@RunWith(RobolectricTestRunner::class)
class BrararenApplicationTest {
    @Test
    fun theGraphsWorkerFactoryBuildsTheProgramsWorkers() {
        val app = ApplicationProvider.getApplicationContext<BrararenApplication>()
        assertSame(app.workerFactory, app.workManagerConfiguration.workerFactory)
        assertTrue(TestListenableWorkerBuilder<HeartbeatWorker>(app).setWorkerFactory(app.workerFactory).build() is HeartbeatWorker)
        assertTrue(TestListenableWorkerBuilder<ProofOfPlaySyncWorker>(app).setWorkerFactory(app.workerFactory).build() is ProofOfPlaySyncWorker)
    }
}
