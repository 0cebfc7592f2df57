package app.server.time

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import timber.log.Timber

// Syncs the clock once per interval while the scope is active; failures are logged and retried after the interval
internal suspend fun CoroutineScope.startPeriodicSync(dataSource: MultiscreenDataSource) {
        while (isActive) {
            try {
                dataSource.syncClock()
                delay(dataSource.syncIntervalMs)
            } catch (e: Exception) {
                // CancellationException is an Exception too, so cancelling during the first delay
                // logs here; the delay below then rethrows it.
                Timber.e(e, "Clock sync failed, retrying in ${dataSource.syncIntervalMs}ms")
                delay(dataSource.syncIntervalMs)
            }
        }
    }
