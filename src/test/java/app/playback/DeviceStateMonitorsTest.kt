/*
 * Drives the app's charging and connectivity monitors through Robolectric and reads their state
 * flows straight after each change. The graph is the application's own generated component, so the
 * monitors are the instances the app uses. Power broadcasts need the main looper idled before each
 * read, while network callbacks are called directly and take effect at once.
 */
package app.playback

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import app.di.AppComponentImpl
import io.brararen.BrararenApplication
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Connectivity and charging changes reach their listeners. */
@RunWith(RobolectricTestRunner::class)
class DeviceStateMonitorsTest {
    private val context = ApplicationProvider.getApplicationContext<BrararenApplication>()
    private val graph = context.generatedComponent() as AppComponentImpl

    @Test
    fun powerBroadcastsReachTheChargingFlow() {
        // On power the monitor schedules the background work
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        // The object from screenshotCapturerProvider is used here only for its chargingStateFlow.
        val monitor = graph.screenshotCapturerProvider.get()

        context.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(monitor.chargingStateFlow.value)

        context.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(monitor.chargingStateFlow.value)
    }

    @Test
    fun networkCallbacksReachTheOnlineFlow() {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        val monitor = graph.storageMonitorProvider.get()
        // These are the callbacks registered with the ConnectivityManager; calling them takes the
        // platform's place in sending network changes.
        val callbacks = shadowOf(cm).networkCallbacks
        // Robolectric's default network has no INTERNET capability: offline from the start
        assertFalse(monitor.onlineFlow.value)
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The capabilities are set on the shadow as well as passed to the callbacks, so a lookup
        // through ConnectivityManager agrees with what the callbacks report.
        shadowOf(cm).setNetworkCapabilities(network, internet)
        callbacks.forEach { it.onCapabilitiesChanged(network, internet) }
        assertTrue(monitor.onlineFlow.value)

        // Another network that still has internet keeps the device online
        callbacks.forEach { it.onLost(network) }
        assertTrue(monitor.onlineFlow.value)

        // The last network gone: offline until one comes back
        shadowOf(cm).clearAllNetworks()
        // With every network cleared, the same onLost now leaves no network with internet, so the
        // flow turns false.
        callbacks.forEach { it.onLost(network) }
        assertFalse(monitor.onlineFlow.value)

        // onAvailable alone brings the flow back online, with no capabilities change.
        callbacks.forEach { it.onAvailable(network) }
        assertTrue(monitor.onlineFlow.value)
    }
}
