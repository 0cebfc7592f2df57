/*
 * Tracks whether the device has an internet-capable network and publishes it as a read-only
 * Boolean StateFlow. The flow is seeded synchronously from the active network's capabilities. A
 * callback registered in init then updates it: network availability or gaining the internet
 * capability sets it true. A lost network sets it false only when the active network no longer
 * reports internet.
 */
package app.playback

import app.util.AppLogger
import kotlinx.coroutines.flow.asStateFlow

/**
 * Network state monitor for reactive connectivity detection.
 * Provides a StateFlow that immediately emits when network state changes.
 */
@javax.inject.Singleton
class NetworkStateMonitor @javax.inject.Inject constructor(
    @dagger.hilt.android.qualifiers.ApplicationContext private val context: android.content.Context
) {
    /**
     * Initialized before the callback and init block, so the seed value exists before any callback
     * can write to the flow.
     */
    private val _onlineFlow = kotlinx.coroutines.flow.MutableStateFlow(checkInitialConnectivity())
    val onlineFlow: kotlinx.coroutines.flow.StateFlow<Boolean> = _onlineFlow.asStateFlow()

    private val networkCallback = object : android.net.ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: android.net.Network) {
            AppLogger.logger.i("NETWORK_STATE: Network available")
            _onlineFlow.value = true
        }

        override fun onLost(network: android.net.Network) {
            // Check if we still have any internet connection
            val cm = context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)
                as? android.net.ConnectivityManager
            val activeNetwork = cm?.activeNetwork
            // hasInternet ends up false when there is no ConnectivityManager, no active network,
            // or no capabilities for it.
            val hasInternet = activeNetwork?.let {
                cm.getNetworkCapabilities(it)
                    ?.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
            } ?: false

            if (hasInternet) {
                AppLogger.logger.d("NETWORK_STATE: Network lost but another network still has internet")
            } else {
                AppLogger.logger.w("NETWORK_STATE: Network lost and no other network has internet - marking offline")
                _onlineFlow.value = false
            }
        }

        override fun onCapabilitiesChanged(
            network: android.net.Network,
            capabilities: android.net.NetworkCapabilities
        ) {
            val hasInternet = capabilities.hasCapability(
                android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
            )
            // This path only raises the state to true; losing the capability here never lowers it,
            // so only onLost can mark the device offline.
            if (hasInternet && !_onlineFlow.value) {
                AppLogger.logger.i("NETWORK_STATE: Internet capability gained")
                _onlineFlow.value = true
            }
        }
    }

    init {
        // Registered once for the singleton's lifetime; the flow follows every change after start
        val connectivityManager = context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)
            as? android.net.ConnectivityManager
        val request = android.net.NetworkRequest.Builder()
            .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // If the service lookup yields null, nothing is registered and the flow keeps its seed
        // value for the singleton's lifetime.
        connectivityManager?.registerNetworkCallback(request, networkCallback)
    }

    private fun checkInitialConnectivity(): Boolean {
        return try {
            val connectivityManager = context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)
                as? android.net.ConnectivityManager
            val network = connectivityManager?.activeNetwork
            val capabilities = connectivityManager?.getNetworkCapabilities(network)
            // Missing manager, network or capabilities all collapse to false here rather than
            // throwing.
            val isOnline = capabilities?.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
            AppLogger.logger.i("NETWORK_STATE: Initial connectivity detected: $isOnline")
            isOnline
        } catch (e: Exception) {
            AppLogger.logger.w(e, "NETWORK_STATE: Failed to detect initial connectivity - assuming online")
            // Any thrown exception seeds true, so collectors start as online until a callback
            // reports a loss.
            true // Assume online initially
        }
    }
}
