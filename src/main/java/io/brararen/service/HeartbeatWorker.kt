/*
 * Sends one heartbeat through the injected screen status manager as a coroutine WorkManager job. A
 * successful result reports success. A failed result or any thrown exception asks WorkManager to
 * retry under its backoff policy.
 */
package io.brararen.service

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.util.AppLogger
import app.playback.ScreenStatusManager

class HeartbeatWorker(
    context: Context,
    params: WorkerParameters,
    private val screenStatusManager: ScreenStatusManager
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            AppLogger.d("Background heartbeat worker executing")
            
            val heartbeatResult = screenStatusManager.sendHeartbeat(null)
            
            if (heartbeatResult.isSuccess) {
                AppLogger.d("Background heartbeat successful")
                Result.success()
            } else {
                val error = heartbeatResult.exceptionOrNull()
                AppLogger.w("Background heartbeat failed: ${error?.message}")
                // Retrying instead of failing keeps the work scheduled, so a transient network or
                // server error gets another attempt.
                Result.retry()
            }
        } catch (e: Exception) {
            AppLogger.e(e, "Background heartbeat failed")
            Result.retry()
        }
    }
}
