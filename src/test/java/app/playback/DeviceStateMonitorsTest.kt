package app.playback

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** J43: connectivity and charging changes reach their listeners. */
@RunWith(RobolectricTestRunner::class)
class DeviceStateMonitorsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun powerBroadcastsReachTheChargingFlow() {
        // On power the monitor schedules the background work
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val monitor = ChargingStateMonitor(context)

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
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(network, internet)
        val monitor = NetworkStateMonitor(context)
        val callbacks = shadowOf(cm).networkCallbacks
        assertTrue(monitor.onlineFlow.value)

        // Another network that still has internet keeps the device online
        callbacks.forEach { it.onLost(network) }
        assertTrue(monitor.onlineFlow.value)

        // The last network gone: offline until one comes back
        shadowOf(cm).clearAllNetworks()
        callbacks.forEach { it.onLost(network) }
        assertFalse(monitor.onlineFlow.value)

        callbacks.forEach { it.onAvailable(network) }
        assertTrue(monitor.onlineFlow.value)
    }
}
