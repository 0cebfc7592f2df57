package io.brararen

import android.content.Intent
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import app.playback.PairedApp
import io.brararen.service.HeartbeatWorker
import io.brararen.worker.ProofOfPlaySyncWorker
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import layout.repository.ApiSettingsRepository
import layout.repository.ApiSettingsRepository.PreferenceKeys.bearerTokenKey
import layout.repository.dataStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer

/** The Application builds the graph, gives WorkManager its worker factory and starts the background work. */
@RunWith(RobolectricTestRunner::class)
class BrararenApplicationTest {
    private val app = ApplicationProvider.getApplicationContext<BrararenApplication>()
    private val server = StandInServer().start()

    @After
    fun tearDown() {
        app.periodicSyncService.stopPeriodicSync()
        server.close()
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun theStartJoinsTheGraphAndStartsTheBackgroundWork() {
        assertSame(app.workerFactory, app.workManagerConfiguration.workerFactory)
        assertTrue(TestListenableWorkerBuilder<HeartbeatWorker>(app).setWorkerFactory(app.workerFactory).build() is HeartbeatWorker)
        assertTrue(TestListenableWorkerBuilder<ProofOfPlaySyncWorker>(app).setWorkerFactory(app.workerFactory).build() is ProofOfPlaySyncWorker)

        // Paired and online (the start found the device neither); the charging monitor the start
        // registered schedules the periodic work on power.
        val device = PairedApp(server)
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        shadowOf(Looper.getMainLooper()).idle()
        val workManager = WorkManager.getInstance(app)
        for (name in listOf("content_sync", "proof_of_play_sync", "cache_cleanup")) {
            assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfosForUniqueWork(name).get().single().state)
        }

        // The start again, now on a paired, online device (BaseApplication injects only once): the
        // periodic sync it starts polls the stored CMS at once (then every 300 s).
        server.exampleContent("7")
        app.onCreate()
        waitFor("the first poll") { device.syncService.scheduleGraphFlow.value != null }
        waitFor("the polled layout") { runBlocking { device.layoutRepository.getActiveLayout().first() }?.id == "api-layout-12" }
    }

    @Test
    fun aTokenLeftInThePlainStoreIsMovedToEncryptedStorageAtStart() {
        runBlocking { app.dataStore.edit { it.clear(); it[bearerTokenKey] = "plain-token" } }
        app.onCreate()
        waitFor("the token moved") { runBlocking { app.dataStore.data.first()[bearerTokenKey] } == null }
        // A repository built afresh, as after a restart, reads it from encrypted storage
        assertEquals("plain-token", runBlocking { ApiSettingsRepository(app).apiSettings.first().bearerToken })
    }
}
