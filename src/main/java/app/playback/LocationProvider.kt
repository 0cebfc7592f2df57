/*
 * Looks up a cached device location on the IO dispatcher without requesting a fresh fix. The
 * public method checks location permissions, asks the private helper which providers are enabled,
 * then picks the cached fix with the smallest accuracy radius and returns its coordinates. Missing
 * permission, a missing service, no enabled providers, no cached fix and exceptions all yield null
 * rather than an exception.
 */
package app.playback

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Provides best-effort access to the device's last known location.
 * Returns null gracefully if permission is not granted or location is unavailable.
 */
@Singleton
class LocationProvider @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    data class Coordinates(val latitude: Double, val longitude: Double)

    /**
     * Returns the last known location across enabled location providers,
     * or null if permission is missing or no location is cached.
     */
    suspend fun getLastKnownLocation(): Coordinates? = withContext(Dispatchers.IO) {
        val hasFineLocation = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        val hasCoarseLocation = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED

        if (!hasFineLocation && !hasCoarseLocation) {
            Timber.d("Location permission not granted, skipping location")
            return@withContext null
        }

        try {
            // The safe cast returns null if the system service is absent or has an unexpected
            // type.
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return@withContext null
            val enabledProviders = getEnabledProviders(lm)
            if (enabledProviders.isEmpty()) {
                Timber.d("No enabled location providers")
                return@withContext null
            }
            // Each provider is queried on its own and one that throws or has no cached fix is
            // dropped; accuracy is a radius in meters, so fixes of 15 m and 40 m yield the 15 m
            // one, with ties going to the earlier provider.
            val best: Location? = enabledProviders.mapNotNull { provider ->
                runCatching { lm.getLastKnownLocation(provider) }.getOrNull()
            }.minByOrNull { it.accuracy }
            val coords = best?.let { Coordinates(it.latitude, it.longitude) }
            // The elvis branch runs only when coords is null, because let returns Unit, which is
            // not null, whenever coords exists.
            coords?.let {
                Timber.d("Last known location: lat=${it.latitude}, lng=${it.longitude}")
            } ?: Timber.d("No last known location available from any provider")
            coords
        } catch (e: Exception) {
            Timber.w(e, "Failed to retrieve last known location")
            null
        }
    }

    private fun getEnabledProviders(locationManager: LocationManager): List<String> {
        val candidates = buildList {
            // The fused provider constant exists only from API level 31, so older devices check
            // just the other three.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(LocationManager.FUSED_PROVIDER)
            add(LocationManager.GPS_PROVIDER)
            add(LocationManager.NETWORK_PROVIDER)
            add(LocationManager.PASSIVE_PROVIDER)
        }
        // A provider whose enabled check throws is treated as disabled, so one failing provider
        // does not stop the others.
        return candidates.filter { provider ->
            runCatching { locationManager.isProviderEnabled(provider) }.getOrDefault(false)
        }
    }
}
