package app.playback

import android.content.Context
import android.provider.Settings
import android.view.Window
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Controls display brightness via the Activity window and Android system settings.
 *
 * Caches the CMS-configured brightness, which then takes precedence over the defaults.
 */
@Singleton
class BrightnessController @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * Provider for the current [Window], invoked on the main thread.
     * May return null when no window is available.
     */
    var windowProvider: (() -> Window?)? = null

    /** Cached CMS-configured brightness in percent (0–100). Null until a CMS brightness command is applied. */
    @Volatile
    private var cachedBrightness: Int? = null

    /**
     * Reads the current system screen brightness and returns it as a percent (0–100).
     * Reads android.provider.Settings.System SCREEN_BRIGHTNESS (0–255 scale) and converts.
     * Falls back to 100% if the setting cannot be read.
     */
    private fun readSystemBrightness(): Int {
        // The setting uses a 0–255 scale and reads as 128 when unset. Example: 128 gives 50%, 255
        // gives 100%.
        return try {
            val raw = Settings.System.getInt(
                context.contentResolver,
                Settings.System.SCREEN_BRIGHTNESS,
                128,
            )
            ((raw / 255f) * 100).toInt().coerceIn(0, 100)
        } catch (e: Exception) {
            Timber.w(e, "Failed to read system brightness; defaulting to 100%")
            100
        }
    }

    /**
     * Sets the Activity window brightness.
     *
     * When a CMS brightness value has been pushed via [applyCmsBrightness], that value is
     * used. Otherwise:
     * - onBattery=true: -1 (follow system brightness)
     * - onBattery=false: 0.7
     */
    suspend fun applyBrightness(onBattery: Boolean) {
        // The volatile field is read once, so the check and the use see the same value.
        val cached = cachedBrightness
        if (cached != null) {
            // A cached CMS value overrides onBattery. Percent maps to the window's 0.0–1.0 scale,
            // for example 70 becomes 0.7.
            val windowBrightness = cached / 100f
            // Window attributes are changed on the main thread. Assigning them back makes the
            // window apply the change. With no window, nothing is set.
            applyWindowBrightnessValue(windowBrightness)
            return
        }

        // -1 means no override, so the window follows the system brightness.
        val windowBrightness = if (onBattery) -1f else 0.7f
        applyWindowBrightnessValue(windowBrightness)
        Timber.d("Window brightness set to $windowBrightness (onBattery=${!onBattery})")
    }

    /**
     * Returns the current screen brightness as a percent (0–100) for telemetry.
     *
     * If the Activity window brightness is -1 (follow system), reads the system brightness
     * from Settings; otherwise converts it directly.
     * Falls back to cachedBrightness or the system brightness if no window is available.
     */
    suspend fun getCurrentBrightnessPercent(): Int {
        return withContext(Dispatchers.Main) {
            val window = windowProvider?.invoke()
            if (window == null) {
                // With no window, the CMS value is preferred, then the system setting.
                return@withContext cachedBrightness ?: readSystemBrightness()
            }
            val wb = window.attributes.screenBrightness
            when {
                // -1 means the system setting is the real brightness. Otherwise, for example, 0.7
                // reports 70.
                wb == -1f -> readSystemBrightness()
                else      -> (wb * 100).toInt().coerceIn(0, 100)
            }
        }
    }

    /**
     * Caches the CMS-configured brightness and immediately applies it as the window
     * brightness. The cached value is also used by all future [applyBrightness] calls.
     */
    suspend fun applyCmsBrightness(percent: Int) {
        // Out-of-range input is clamped, so 150 becomes 100 and -5 becomes 0. It is cached before
        // the window lookup, so later applyBrightness calls use it even when no window exists now.
        val clamped = percent.coerceIn(0, 100)
        cachedBrightness = clamped
        Timber.i("Applying CMS brightness command: $clamped%")
        val windowBrightness = clamped / 100f
        applyWindowBrightnessValue(windowBrightness)
    }

    /**
     * Sets [brightness] (0.0–1.0, or -1 to follow the system) as the window's brightness on the
     * main thread.
     */
    private suspend fun applyWindowBrightnessValue(brightness: Float) {
        withContext(Dispatchers.Main) {
            val window = windowProvider?.invoke()
            if (window == null) {
                Timber.w("Cannot apply brightness \u2014 no window available")
                return@withContext
            }
            val attributes = window.attributes
            attributes.screenBrightness = brightness
            window.attributes = attributes
        }
    }
}
