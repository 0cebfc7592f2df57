/*
 * Defines a WorkManager task whose run only writes a debug log line and reports success.
 */
package io.brararen.service

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.util.AppLogger

class CacheCleanupWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    override fun doWork(): Result {
        AppLogger.d("Running cache cleanup")
        return Result.success()
    }
}
