/*
 * Runs display sync and then schedule sync as a coroutine WorkManager job, using a service
 * obtained through the application's Hilt entry point. A failed sync is only logged and does not
 * stop the other one. Only an exception thrown outside those results, such as during the
 * entry-point lookup, makes the worker report failure.
 */
package io.brararen.service

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dagger.hilt.android.EntryPointAccessors
import app.util.AppLogger
import app.playback.PlaybackStateSource

/**
 * Background worker for content synchronization.
 */
class ContentSyncWorker(
    private val context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            AppLogger.d("ContentSyncWorker: Starting background sync")

            // The worker's constructor gets no injected dependencies, so it pulls the service from
            // the application component each time it runs.
            val entryPoint = EntryPointAccessors.fromApplication(
                context.applicationContext,
                PlaybackStateSource::class.java
            )
            val contentSyncService = entryPoint.getSource()

            // Sync display content from stored settings
            val displayResult = contentSyncService.syncFromStoredSettings()
            val displayError = displayResult.exceptionOrNull()
            if (displayError != null) {
                AppLogger.e(displayError, "ContentSyncWorker: Display sync failed")
            } else {
                AppLogger.d("ContentSyncWorker: Display sync completed successfully")
            }

            val scheduleResult = contentSyncService.syncScheduleFromStoredSettings()
            val scheduleError = scheduleResult.exceptionOrNull()
            if (scheduleError != null) {
                AppLogger.w(scheduleError, "ContentSyncWorker: Schedule sync failed")
            } else {
                val graph = scheduleResult.getOrNull()
                // If the graph or its schedule list is null, the log shows a count of 0.
                AppLogger.d("ContentSyncWorker: Schedule graph synced: ${graph?.screenSchedules?.size ?: 0} schedules")
            }

            // Sync failures are only logged; the worker still reports success
            Result.success()
        } catch (e: Exception) {
            // Returning failure rather than retry means WorkManager does not rerun this attempt
            // with backoff.
            AppLogger.e(e, "ContentSyncWorker: Unexpected error")
            Result.failure()
        }
    }
}
