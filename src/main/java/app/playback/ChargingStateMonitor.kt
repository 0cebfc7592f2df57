/*
 * Tracks whether the device is on external power and ties the app's periodic background work to
 * that state. On construction it reads the current battery status once and publishes the result
 * through the state flow. It then registers a receiver for power connect and disconnect events and
 * schedules or cancels the work to match. Each later event updates the flow and again schedules or
 * cancels the three unique periodic jobs by name. The flow value and the job schedule are changed
 * together on every path, so they stay in step.
 */
package app.playback

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import app.util.AppLogger
import io.brararen.service.CacheCleanupWorker
import io.brararen.service.ContentSyncWorker
import io.brararen.worker.ProofOfPlaySyncWorker
import java.util.concurrent.TimeUnit
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class ChargingStateMonitor @Inject constructor(
    @ApplicationContext private val context: Context
) {

    /**
     * Holds the latest known power state. The false default is overwritten in init before
     * construction finishes.
     */
    private val chargingState = MutableStateFlow(false)
    
    /**
     * StateFlow that emits the current charging state.
     */
    val chargingStateFlow: StateFlow<Boolean> = chargingState.asStateFlow()
    
    private var isCharging = false

    /**
     * BroadcastReceiver for monitoring power connection changes.
     */
    private val batteryReceiver = object : BroadcastReceiver() {
        // Only the two registered actions are handled, and the when has no else branch, so any
        // other action is ignored.
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_POWER_CONNECTED -> {
                    AppLogger.i("CHARGING_STATE: Power connected - enabling background work")
                    chargingState.value = true
                    enableBackgroundWork()
                }
                
                Intent.ACTION_POWER_DISCONNECTED -> {
                    AppLogger.i("CHARGING_STATE: Power disconnected - disabling background work to save battery")
                    chargingState.value = false
                    disableBackgroundWork()
                }
            }
        }
    }
    
    init {
        // Detect initial charging state synchronously
        try {
            // Passing a null receiver returns the current sticky battery intent without
            // registering anything, so this is a one-time read.
            val batteryStatus = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            // If that intent is null, status is null, neither comparison matches, and charging is
            // false. A full battery that is still plugged in counts as charging.
            val charging = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1).let { status ->
                status == BatteryManager.BATTERY_STATUS_CHARGING || 
                status == BatteryManager.BATTERY_STATUS_FULL
            }
            AppLogger.i("CHARGING_STATE: Initial charging state detected: $charging")
            chargingState.value = charging
        } catch (e: Exception) {
            // Assume charging if detection fails
            AppLogger.w(e, "CHARGING_STATE: Failed to detect initial charging state - assuming charging")
            chargingState.value = true
        }

        // Then follow power connect and disconnect for the life of the process
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
        }
        // This is registered after the initial read, so every event from here on overrides the
        // detected value.
        context.registerReceiver(batteryReceiver, filter)
        // No connect or disconnect event fires for a state that already holds, so this aligns the
        // jobs with the startup state. A failed detection lands in the enable branch.
        if (chargingState.value) {
            enableBackgroundWork()
        } else {
            disableBackgroundWork()
        }
    }

    /**
     * The periodic background work that runs while on power: content sync, proof-of-play upload
     * and cache cleanup. KEEP leaves an existing schedule as it is.
     */
    private fun enableBackgroundWork() {
        // Only the two sync jobs need a connected network. Cache cleanup runs daily with no
        // constraint.
        val online = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val workManager = WorkManager.getInstance(context)
        workManager.enqueueUniquePeriodicWork(
            "content_sync", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<ContentSyncWorker>(15, TimeUnit.MINUTES).setConstraints(online).build()
        )
        workManager.enqueueUniquePeriodicWork(
            "proof_of_play_sync", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<ProofOfPlaySyncWorker>(15, TimeUnit.MINUTES).setConstraints(online).build()
        )
        workManager.enqueueUniquePeriodicWork(
            "cache_cleanup", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<CacheCleanupWorker>(1, TimeUnit.DAYS).build()
        )
    }

    private fun disableBackgroundWork() {
        val workManager = WorkManager.getInstance(context)
        // These names must match those used in enableBackgroundWork, or the jobs would keep
        // running off power.
        listOf("content_sync", "proof_of_play_sync", "cache_cleanup").forEach { workManager.cancelUniqueWork(it) }
    }

}
