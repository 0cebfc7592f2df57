package app.playback

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import java.time.Duration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.di.AppComponentImpl
import io.brararen.BrararenApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import layout.repository.playerSettingsDataStore
import layout.repository.registrationDataStore
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.StandInServer

/**
 * The program's own graph (AppComponentImpl, built by the BrararenApplication Robolectric starts),
 * paired with screen 7 at the stand-in server through its stored settings, online, and WorkManager
 * on the Application's worker factory. The names below are the graph's objects (its provider names
 * are historical, see AppComponentImpl).
 */
class PairedApp(val server: StandInServer) {
    val app = ApplicationProvider.getApplicationContext<BrararenApplication>()
    val context: Context = app
    val graph = app.generatedComponent() as AppComponentImpl
    val db = graph.appDatabaseProvider.get()
    val gson = graph.gsonProvider.get()
    val apiSettings = graph.apiSettingsRepositoryProvider.get()
    val playerSettings = graph.localSettingsProvider.get()
    val appConfig = graph.appConfigProvider.get()
    val clock = graph.ntpSyncProvider.get()
    val layoutRepository = graph.layoutRepositoryProvider.get()
    val brightness = graph.playerStatusManagerProvider.get()
    val screenshots = graph.screenInfoProviderProvider.get()
    val errorLogs = graph.errorLogCaptureServiceProvider.get()
    val updates = graph.updateCheckerProvider.get()
    val statusManager = graph.screenPlayerManagerProvider.get()
    val tracker = graph.playbackManagerProvider.get()
    val syncService = graph.playerCoordinatorHolder.get()
    val periodicSync = graph.playerEventManagerProvider.get()
    val workerFactory = app.workerFactory

    init {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setWorkerFactory(workerFactory).setExecutor(SynchronousExecutor()).build()
        )
        // Paired with screen 7, as registration leaves the stores
        val token = server.createScreen("7").token
        clearStores(app)
        runBlocking {
            apiSettings.setBaseUrl(server.cmsBaseUrl)
            apiSettings.setScreenId("7")
            apiSettings.persistBearerToken(token)
        }
        // The Application points the program's HTTP client at the stored CMS: wait until a request
        // through that client reaches the stand-in's CMS with the token (left alone, it goes to
        // the stand-in's root and gets a 404).
        val client = graph.retrofitProvider.get().callFactory() as OkHttpClient
        val probe = Request.Builder().url("${server.url}/reverb-config").build()
        val deadline = System.currentTimeMillis() + 10_000
        while (client.newCall(probe).execute().use { it.code } != 200) {
            check(System.currentTimeMillis() < deadline) { "The app's client never reached the stand-in's CMS" }
            Thread.sleep(10)
        }
        // Then the device goes online: the network callbacks the program registered at start hear it
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, internet) }
    }

    /**
     * Runs [block] off the main thread while the test's main thread runs the main looper, so the
     * program's withContext(Dispatchers.Main) steps (window, PixelCopy) get their turn.
     */
    fun <T> pumping(block: suspend CoroutineScope.() -> T): T {
        val result = CoroutineScope(Dispatchers.IO).async(block = block)
        while (!result.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return runBlocking { result.await() }
    }

    /** Ends the program's own loops and its screens' work, then the stand-in. */
    fun close() {
        endProgram(app)
        server.close()
    }
}

/**
 * The program's DataStores emptied, as at its first start: each is one per process, and Robolectric
 * keeps them from test to test.
 */
fun clearStores(app: BrararenApplication) = runBlocking {
    app.apiSettingsRepository.clearSettings()
    app.registrationDataStore.edit { it.clear() }
    app.playerSettingsDataStore.edit { it.clear() }
}

/**
 * Ends the program's own loops (they outlive the test's Application otherwise), then runs the main
 * looper until its closed screens' work is done: Robolectric clears the main looper between tests,
 * and a Compose dispatch dropped there leaves Compose's process-wide UI dispatcher waiting for it
 * for good, so that no later test's screen would change again.
 */
fun endProgram(app: BrararenApplication) {
    val graph = app.generatedComponent() as AppComponentImpl
    graph.playerEventManagerProvider.get().stopPeriodicSync()
    graph.screenPlayerManagerProvider.get().scope.cancel()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}

/** Runs the main looper 200 ms at a time, in step with the clock, until [done] (40 s at most). */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 40_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        Thread.sleep(20)
    }
}
