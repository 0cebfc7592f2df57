package app.playback

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.di.AppComponentImpl
import io.brararen.BrararenApplication
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.StandInServer

/**
 * The program's graph with screen 7 paired at [server] (as registration leaves the settings) and
 * the device online: Robolectric's network gets the INTERNET capability, announced to the callbacks
 * the program registered at start.
 *
 * The Application hands the stored settings to the CMS interceptors from a collector it starts at
 * onCreate. As on a device, the pairing is stored once that collector has taken up what was stored
 * before (here the previous test's settings: the settings DataStore is process-wide); a write made
 * while it subscribes can be missed. Then the new settings are waited for at the interceptors.
 */
fun BrararenApplication.pairedOnline(server: StandInServer): AppComponentImpl {
    val graph = generatedComponent() as AppComponentImpl
    fun Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) check(System.currentTimeMillis() < end) { "the Application did not take up the settings" }.also { Thread.sleep(5) }
    }
    val urls = graph.dynamicUrlInterceptorProvider.get()
    val auth = graph.authInterceptorProvider.get()
    waitFor { auth.field("authToken") != null }
    val token = server.createScreen("7").token
    runBlocking {
        graph.apiSettingsRepositoryProvider.get().apply { setBaseUrl(server.cmsBaseUrl); setScreenId("7"); persistBearerToken(token) }
    }
    waitFor { urls.field("baseUrl")?.toString() == server.cmsBaseUrl && auth.field("authToken") == token }

    val cm = getSystemService(ConnectivityManager::class.java)!!
    val internet = ShadowNetworkCapabilities.newInstance()
    shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
    shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, internet) }
    return graph
}
