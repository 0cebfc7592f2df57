package start

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import io.brararen.BrararenApplication
import io.brararen.SplashActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import layout.repository.ApiSettingsRepository
import layout.repository.dataStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLooper
import stubs.NtpStandIn
import stubs.StandInServer

/**
 * The start command's host: brings up the NTP stand-in and the stand-in server with the example
 * content before the program starts, points the pairing-server setting at it, launches
 * SplashActivity from the manifest as the launcher would, starts each activity the program asks
 * for, links the pairing code it shows (as the CMS user would), and prints the screen's text every few seconds, saving a screenshot, for
 * -Dstart.seconds (default 60). Run: see README. Skipped in the normal test run (pom excludes it).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON) // the program starts once the stand-ins are up
class ProgramStart {
    @Test
    fun run() {
        val seconds = System.getProperty("start.seconds", "60").toLong()
        val out = File(System.getProperty("start.out", "target/start")).apply { mkdirs() }
        val ntp = NtpStandIn()
        val server = StandInServer().start()
        server.exampleContent("7")
        val app = ApplicationProvider.getApplicationContext<BrararenApplication>()
        runBlocking { app.dataStore.edit { it[ApiSettingsRepository.PreferenceKeys.authServerUrlKey] = server.url } }
        println("START: stand-in server on ${server.url}, NTP stand-in on 127.0.0.1:123")
        // The device's network: Robolectric's default network gets the INTERNET capability, announced
        // to the callbacks the program registered at start.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, internet) }

        // Frames come as the clock advances, as on a device (left to advance the clock themselves, a
        // spinner's endless frames would keep the main looper busy for ever).
        ShadowChoreographer.setPaused(true)
        var activity: Activity = Robolectric.buildActivity(
            SplashActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        ).setup().get()
        var linked = false
        val end = System.currentTimeMillis() + seconds * 1000
        var tick = 0
        while (System.currentTimeMillis() < end) {
            repeat(30) {
                ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
                Thread.sleep(100)
            }
            shadowOf(app).nextStartedActivity?.let { intent ->
                val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
                println("START: launching ${cls.simpleName}")
                activity = Robolectric.buildActivity(cls, intent).setup().get()
            }
            if (!linked && server.issuedCodes().isNotEmpty()) {
                val code = server.issuedCodes().last()
                server.linkCode(code)
                linked = true
                println("START: linked pairing code $code to screen 7")
            }
            tick++
            val root = activity.window.decorView
            println("SCREEN (${activity.javaClass.simpleName}, ${tick * 3}s): " + screenText(root).joinToString(" | "))
            saveScreenshot(root, File(out, "screen.png"))
        }
        server.close()
        ntp.close()
    }

    private fun screenText(view: View): List<String> = when (view) {
        is RootForTest -> semanticsText(view.semanticsOwner.unmergedRootSemanticsNode)
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { screenText(view.getChildAt(it)) }
        else -> emptyList()
    }.filter { it.isNotBlank() }

    private fun semanticsText(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            node.children.flatMap { semanticsText(it) }

    private fun saveScreenshot(root: View, file: File) {
        if (root.width <= 0 || root.height <= 0) return
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
