package app.schedule

import kotlinx.coroutines.delay
import timber.log.Timber

/**
 * Periodic job that maintains time synchronization with NTP.
 *
 * Checks every [intervalMs] and re-syncs when no offset exists or the last sync
 * is older than one minute.
 */
class PeriodicResyncJob(
    private val intervalMs: Long,
    private val coordinator: SyncCoordinator
) {
    
    suspend fun run() {
        // Waits first, so the first check runs one interval after start.
        delay(intervalMs) // First re-sync after interval

        while (true) {
            // A lastSyncWallMs of zero means never synced, so its age counts as Long.MAX_VALUE and
            // forces a re-sync.
            val shouldResync = !coordinator.ntpSync.hasOffset ||
                (if (coordinator.ntpSync.lastSyncWallMs > 0) System.currentTimeMillis() - coordinator.ntpSync.lastSyncWallMs else Long.MAX_VALUE) > 60_000L

            if (shouldResync) {
                Timber.d("NTP-SYNC: Performing periodic re-sync")
                // Failures are only logged; the loop keeps going and checks again next interval.
                coordinator.ntpSync.syncTime()
                    .onSuccess { 
                        Timber.i("NTP-SYNC: Periodic re-sync successful - offset: ${coordinator.ntpSync.offsetMs}ms")
                    }
                    .onFailure { e ->
                        Timber.e(e, "NTP-SYNC: Periodic re-sync failed")
                    }
            }

            delay(intervalMs)
        }
    }
}
