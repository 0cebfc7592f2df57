/*
 * Fetches the server time through MultiscreenApi and passes it, with a round-trip estimate, to
 * NtpSyncManager, which keeps the resulting offset. syncClock returns without applying anything on
 * an unsuccessful or empty response or a non-positive time. It logs and rethrows any exception, so
 * a caller such as startPeriodicSync decides when to retry.
 */
package app.server.time

import android.os.SystemClock
import app.schedule.NtpSyncManager
import io.brararen.network.api.MultiscreenApi
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import timber.log.Timber

@Singleton
class MultiscreenDataSource @Inject constructor(
    private val multiscreenApi: MultiscreenApi,
    private val ntpSyncManager: NtpSyncManager
) {

        private val scope = CoroutineScope(Dispatchers.IO)

    @kotlin.jvm.JvmField
    var isSyncing = false

    val syncIntervalMs = 60000L // 60 seconds

    suspend fun syncClock() {
            try {
            // Despite its name, this is taken before the request is sent and marks the start of
            // the measured span.
            val clientReceiveTime = SystemClock.elapsedRealtime()
            val response = multiscreenApi.getServerTime()

            if (response.isSuccessful && response.body() != null) {
                val clientFinishTime = SystemClock.elapsedRealtime()
                val serverTime = response.body()!!

                if (serverTime.serverTimeUnixMs > 0) {
                    // The round trip is measured on the monotonic clock and anchored at the wall
                    // clock of the reply, which is what applyApiServerTime compares against.
                    val clientReceiveMs = System.currentTimeMillis()
                    ntpSyncManager.applyApiServerTime(
                        serverTimeMs = serverTime.serverTimeUnixMs,
                        clientSendMs = clientReceiveMs - (clientFinishTime - clientReceiveTime),
                        clientReceiveMs = clientReceiveMs
                    )
                    Timber.d("Clock synced with server time: offset=${ntpSyncManager.offsetMs}ms")
                    return
                }
                Timber.w("Clock sync skipped: server returned invalid time (0)")
                return
            } else {
                Timber.w("Clock sync failed: ${response.code()}")
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to sync clock")
            throw e
        }
    }

}
