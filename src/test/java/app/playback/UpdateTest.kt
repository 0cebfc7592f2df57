package app.playback

import androidx.core.content.FileProvider
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer
import stubs.StandInTls

/** An update notice, the APK download over HTTPS, the install URI, acknowledgments. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val graph = PairedApp(StandInServer().start())
    private val apkHost = StandInServer(https = true).start()

    @After
    fun tearDown() {
        apkHost.close()
        graph.close()
    }

    /**
     * Queues the notice, then sends one heartbeat so its reply delivers the notice to the update
     * checker.
     */
    private fun notice(id: Int, version: String, url: String) {
        graph.server.queueUpdate("7", """{"upgrade_request_id":$id,"version":"$version","download_url":"$url"}""")
        graph.pumping { graph.statusManager.sendHeartbeat() }
    }

    @Test
    fun aNoticeLeadsToTheHttpsDownloadAndAnInstallableUri() {
        StandInTls.trustOnThisHost()
        // 64 KiB of random bytes, so the byte-for-byte comparison below shows the download was
        // neither truncated nor altered.
        val apk = File.createTempFile("app", ".apk").apply { writeBytes(Random.nextBytes(64 * 1024)) }
        apkHost.serveFile("updates/app.apk", apk)
        notice(5, "0.7.0", "${apkHost.url}/updates/app.apk")
        assertTrue(graph.updates.updateState.value is UpdateManager.UpdateState.Available)

        assertTrue(graph.pumping { graph.updates.acceptUpdate() }.isSuccess)
        val ready = graph.updates.updateState.value as UpdateManager.UpdateState.ReadyToInstall
        assertArrayEquals(apk.readBytes(), File(ready.apkPath).readBytes())
        val uri = FileProvider.getUriForFile(graph.context, "${graph.context.packageName}.provider", File(ready.apkPath))
        assertEquals("content", uri.scheme)
    }

    @Test
    fun aPlainHttpDownloadIsRefused() {
        notice(6, "0.8.0", "${graph.server.url}/updates/app.apk")
        val result = graph.pumping { graph.updates.acceptUpdate() }
        assertTrue(result.exceptionOrNull() is SecurityException)
        assertTrue(graph.updates.updateState.value is UpdateManager.UpdateState.Error)
    }

    @Test
    fun theRunningVersionIsAcknowledgedOnceAndIgnoredVersionsStayIgnored() {
        notice(3, "0.6.7", "${apkHost.url}/updates/app.apk")
        // The upgrade response goes out in the heartbeat after the notice; the beat after that
        // carries none.
        graph.pumping { graph.statusManager.sendHeartbeat() }
        val response = graph.server.heartbeats.last().getAsJsonObject("update_response")
        assertEquals(listOf("3", "0.6.7", "upgrade"), listOf("upgrade_request_id", "version", "response_type").map { response[it].asString })
        graph.pumping { graph.statusManager.sendHeartbeat() }
        assertNull(graph.server.heartbeats.last()["update_response"])

        // Writing the ignored list straight into the preferences and building a new UpdateManager
        // acts as a restart. processNotification must return false for 0.9.0, and the state stays
        // idle.
        graph.context.getSharedPreferences("app_updates", 0).edit().putString("ignored_versions", """["0.9.0"]""").commit()
        val restarted = UpdateManager(graph.context, ApkCache(graph.context), graph.gson)
        assertFalse(restarted.processNotification(io.brararen.network.api.UpdateNotificationData(9, "0.9.0", "${apkHost.url}/a.apk")))
        assertTrue(restarted.updateState.value is UpdateManager.UpdateState.UpdateStateIdle)
    }
}
