/*
 * Sends pending error logs on a fixed interval for as long as the coroutine scope is active, but
 * only while the connectivity monitor reports the device online. Each pass skips the send when
 * offline, then waits the set number of minutes.
 */
package app.playback

import app.util.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Periodic error log sending to CMS.
 * Sends pending error logs every [intervalMinutes] minutes while online.
 */
class ErrorLogSendingLoop(
    private val outer: PeriodicSyncService,
    private val intervalMinutes: Long
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            try {
                if (outer.networkConnectivityMonitor.connectivityState.onlineFlow.value) {
                    val sentCount = outer.errorLogCaptureService.sendPendingLogs()
                    if (sentCount > 0) {
                        AppLogger.d("ERROR_LOG: Sent $sentCount error logs to CMS")
                    }
                } else {
                    AppLogger.d("ERROR_LOG: Offline - skipping error log send")
                }
            } catch (e: Exception) {
                // A failed send is only logged, and the loop goes on to the next wait.
                AppLogger.e(e, "ERROR_LOG: Failed to send error logs")
            }

            // Minutes are turned into milliseconds, so 5 gives 300000.
            delay(intervalMinutes * 60 * 1000)
        }
    }
}
