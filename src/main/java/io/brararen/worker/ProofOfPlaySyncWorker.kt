package io.brararen.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.util.AppLogger
import layout.repository.ProofOfPlayRepository

/**
 * Sends the recorded proof-of-play events to the CMS in one batch. Built by the application's
 * worker factory, which supplies the repository.
 */
class ProofOfPlaySyncWorker(
    context: Context,
    params: WorkerParameters,
    private val proofOfPlayRepository: ProofOfPlayRepository
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Events left over past one batch wait for the next run
        val result = proofOfPlayRepository.syncUnsyncedEvents(100)
        return result.fold(
            onSuccess = { count ->
                AppLogger.d("ProofOfPlaySyncWorker: synced $count events")
                Result.success()
            },
            onFailure = { error ->
                AppLogger.w(error, "ProofOfPlaySyncWorker: sync failed, will retry")
                Result.retry()
            }
        )
    }
}
