/*
 * Runs two repeating background loops on an IO coroutine scope. Every 300 seconds, while the
 * network monitor reports online, one loop syncs display settings and then the schedule graph
 * through the sync service. The other loop sends pending error logs every 5 minutes.
 * startPeriodicSync cancels any running loops first, so calling it again restarts them instead of
 * adding more. Each failure is logged and the loop carries on.
 */
package app.playback

import io.brararen.BuildConfig
import app.util.AppLogger
import io.brararen.domain.model.ScheduleGraph
import io.brararen.service.ErrorLogCaptureService
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Singleton
class PeriodicSyncService @Inject constructor(
    private val syncService: ScreenDisplaySyncService,
    private val errorLogCaptureService: ErrorLogCaptureService,
    private val networkConnectivityMonitor: NetworkStateMonitor
) {
    private var syncJob: Job? = null
    private var errorLogJob: Job? = null
    /**
     * The scope itself is never cancelled, only the two jobs, so it can launch again after a stop.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    fun startPeriodicSync() {
        // When the flag is off, this returns before stopPeriodicSync, so any jobs already running
        // keep running.
        if (!BuildConfig.AUTO_SYNC_ENABLED) {
            AppLogger.w("PERIODIC_SYNC: AUTO_SYNC_ENABLED is false - skipping periodic sync")
            return
        }

        stopPeriodicSync()

        val periodicSyncInterval = 300L
        AppLogger.w("PERIODIC_SYNC: Starting periodic sync every ${periodicSyncInterval}s")

        syncJob = scope.launch {
            while (isActive) {
                try {
                    // This reads the current flow value without waiting for a change. An offline
                    // tick still sleeps the full interval, so a reconnect is noticed at the next
                    // tick, up to 300 s later.
                    val networkState = networkConnectivityMonitor.onlineFlow.value
                    if (!networkState) {
                        AppLogger.d("PeriodicSyncService: Offline - skipping API poll (will retry when network returns)")
                    } else {
                        AppLogger.d("PeriodicSyncService: Polling API for screen display updates")

                        val displaySyncResult = syncService.syncFromStoredSettings()

                        displaySyncResult.fold(
                            onSuccess = {
                                AppLogger.d("PeriodicSyncService: Display sync completed successfully")
                            },
                            onFailure = { error ->
                                AppLogger.w(
                                    error,
                                    "PeriodicSyncService: Display sync failed, will retry in ${periodicSyncInterval}s"
                                )
                            }
                        )

                        // This runs after the display sync whether or not that sync succeeded, one
                        // call after the other.
                        val graphSyncResult = syncService.syncScheduleFromStoredSettings()

                        graphSyncResult.fold(
                            onSuccess = { response: ScheduleGraph? ->
                                response?.let {
                                    // A successful result that is null logs nothing.
                                    AppLogger.d("PeriodicSyncService: Schedule graph synced: ${it.screenSchedules.size} schedules")
                                }
                            },
                            onFailure = { error ->
                                AppLogger.w(error, "PeriodicSyncService: Schedule sync failed")
                            }
                        )
                    }

                } catch (e: Exception) {
                    // This also catches a CancellationException thrown inside a sync call. The
                    // loop still ends, because the delay below throws straight away on a cancelled
                    // job.
                    AppLogger.e(e, "PeriodicSyncService: Unexpected error during sync")
                }

                // 300 × 1000 = 300000 ms between the starts of the wait periods, added after each
                // sync's own running time.
                delay(periodicSyncInterval * 1000L)
            }
        }

        AppLogger.w("PERIODIC_SYNC: Periodic sync job started successfully")
        AppLogger.d("PERIODIC_SYNC: About to start error log sending job")
        errorLogJob?.cancel()
        val errorLogInterval = 5L
        AppLogger.d("ERROR_LOG: Starting error log sending every ${errorLogInterval} minutes")
        errorLogJob = scope.launch {
            while (isActive) {
                try {
                    // The wait comes before the send, so the first logs go out 5 × 60 × 1000 =
                    // 300000 ms after start, not at once.
                    kotlinx.coroutines.delay(errorLogInterval * 60 * 1000L)
                    errorLogCaptureService.sendPendingLogs()
                } catch (e: Exception) {
                    // In non-debug builds a failed send is dropped silently, and the next attempt
                    // comes one interval later.
                    if (io.brararen.BuildConfig.DEBUG) {
                        android.util.Log.e("ErrorLog", "Error sending logs", e)
                    }
                }
            }
        }
        AppLogger.d("PERIODIC_SYNC: Error log sending job start called")
    }

    /**
     * This can be called when nothing was started; the null-safe cancels do nothing in that case.
     */
    fun stopPeriodicSync() {
        AppLogger.w("PERIODIC_SYNC: stopPeriodicSync() called - cancelling sync job")
        syncJob?.cancel()
        syncJob = null
        // Stop error log capture
        errorLogJob?.cancel()
        errorLogJob = null
        AppLogger.w("PERIODIC_SYNC: Stopped periodic sync - no more API polling")
    }
}
