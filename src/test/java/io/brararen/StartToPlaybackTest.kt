package io.brararen

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.WindowManager
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import app.di.AppComponentImpl
import app.playback.clearStores
import app.playback.endProgram
import app.playback.registerAvcDecoder
import app.playback.waitFor
import io.brararen.service.ScreenControlService
import kotlinx.coroutines.runBlocking
import layout.repository.ApiSettingsRepository
import layout.repository.dataStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.StandInServer

/** From SplashActivity: the pairing code is shown, linked at the stand-in, and the example layout plays. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartToPlaybackTest {
    private val server = StandInServer().start()
    private val app = ApplicationProvider.getApplicationContext<BrararenApplication>()

    private var player: ActivityController<MainActivity>? = null

    /** The player closes and the program's loops end before the next test. */
    @After
    fun tearDown() {
        player?.pause()?.stop()?.destroy()
        endProgram(app)
        server.close()
    }

    private fun pixel(activity: Activity, xFraction: Float, yFraction: Float): Int {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        return bitmap.getPixel((root.width * xFraction).toInt(), (root.height * yFraction).toInt())
    }

    @Test
    fun pairsThenPlaysTheLayoutFromTheServer() {
        // A first start: empty stores, and the device's H.264 decoder
        clearStores(app)
        registerAvcDecoder()
        server.exampleContent("7")
        runBlocking { app.dataStore.edit { it[ApiSettingsRepository.PreferenceKeys.authServerUrlKey] = server.url } }
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, internet) }

        // Frames come only as the clock is advanced: a spinner's endless frames would otherwise
        // advance the clock themselves and keep the main looper busy for ever.
        ShadowChoreographer.setPaused(true)
        Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup()
        val controller = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().also { player = it }
        val main = controller.get()
        // Full screen with the screen kept on, the control service started, the state reported
        assertTrue(main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(ScreenControlService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        waitFor("a pairing code") { server.issuedCodes().isNotEmpty() }
        server.linkCode()
        // The example image's orange square, in the middle of its zone
        waitFor("the example image in its zone") {
            pixel(main, 0.3f, 0.5f).let { Color.red(it) > 200 && Color.green(it) in 120..190 && Color.blue(it) < 64 }
        }
        val beat = server.heartbeats.last()
        assertEquals("running", beat["app_state"].asString)
        assertEquals("displaying", beat["display_state"].asString)
        // The image's plays reach the CMS under its zone's id
        val graph = app.generatedComponent() as AppComponentImpl
        val proofOfPlay = graph.proofOfPlayRepositoryProvider.get()
        waitFor("the image's plays sent") {
            runBlocking { proofOfPlay.syncUnsyncedEvents(100) }
            server.proofOfPlayEvents.any { it["content_id"].asString == "201" }
        }
        assertEquals("101", server.proofOfPlayEvents.first { it["content_id"].asString == "201" }["zone_id"].asString)

        // Paused and resumed without a stop (a system dialog over it), it reports running and records plays again
        val beats = server.heartbeats.size
        controller.pause()
        runBlocking { proofOfPlay.syncUnsyncedEvents(100) }
        controller.resume()
        waitFor("a heartbeat and plays after the resume") {
            server.heartbeats.drop(beats).any { it["display_state"].asString == "displaying" } &&
                runBlocking { graph.appDatabaseProvider.get().proofOfPlayEventDao().getUnsyncedEvents(1) }.isNotEmpty()
        }
        assertEquals("running", server.heartbeats.drop(beats).last { it["display_state"].asString == "displaying" }["app_state"].asString)
    }
}
