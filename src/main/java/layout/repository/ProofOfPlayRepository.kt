/*
 * Stores proof-of-play events locally and later uploads them to the backend in batches.
 * recordEvent only inserts rows. syncUnsyncedEvents reads up to maxEvents unsynced rows and sends
 * them with the configured screen ID. On success it marks exactly those rows synced, then prunes
 * synced rows older than seven days. Both methods return failures inside a Result instead of
 * throwing.
 */
package layout.repository

import app.network.ResponseHandler
import io.brararen.data.local.dao.ProofOfPlayEventDao
import io.brararen.data.remote.ApiService
import io.brararen.data.remote.model.ProofOfPlayBatchRequest
import io.brararen.data.remote.model.ProofOfPlayEventDto
import io.brararen.domain.model.ProofOfPlayEvent
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import mapper.toEntity
import timber.log.Timber

@Singleton
class ProofOfPlayRepository @Inject constructor(
    private val proofOfPlayEventDao: ProofOfPlayEventDao,
    private val apiService: ApiService,
    private val apiErrorHandler: ResponseHandler,
    private val apiSettingsRepository: ApiSettingsRepository
) {

    init {
        Mutex()
    }
    
    /**
     * Record a proof of play event.
     * Events are stored locally first.
     */
    suspend fun recordEvent(event: ProofOfPlayEvent): Result<Unit> {
        // Exceptions from the insert are caught and returned as a failed Result, so callers must
        // check the result rather than expect a throw.
        return try {
            proofOfPlayEventDao.insertEvent(event.toEntity())
            
            Timber.d("Recorded proof of play event: ${event.id} - ${event.eventType} - ${event.contentTitle}")
            
            Result.success(Unit)
        } catch (error: Exception) {
            Timber.e(error, "Failed to record proof of play event")
            Result.failure(error)
        }
    }
    
    /**
     * Sync unsynced events to the backend.
     * Uses the batch endpoint.
     * 
     * @return Number of events successfully synced
     */
    suspend fun syncUnsyncedEvents(maxEvents: Int): Result<Int> {
        return try {
            val apiSettings = apiSettingsRepository.apiSettings.first()
            val screenId = apiSettings.screenId
            
            // A blank screen ID fails before the DAO is queried, so no events are read or marked.
            if (screenId.isBlank()) {
                Timber.w("Cannot sync proof of play: screen ID not configured")
                return Result.failure(Exception("Screen ID not configured"))
            }
            
            // maxEvents bounds the batch; any remaining rows stay unsynced for a later call.
            val unsynced = proofOfPlayEventDao.getUnsyncedEvents(maxEvents)
            if (unsynced.isEmpty()) {
                Timber.d("No unsynced proof of play events to sync")
                return Result.success(0)
            }
            
            // In the mapping below, a zone ID equal to the screen ID becomes null. Timestamps
            // change from epoch millis to ISO-8601 strings, for example 0 becomes
            // 1970-01-01T00:00:00Z. A missing duration is sent as 0.
            Timber.d("Syncing ${unsynced.size} proof of play events to API")
            
            // Convert entities to DTOs
            val events = unsynced.map { entity ->
                ProofOfPlayEventDto(
                    entity.id,
                    if (entity.zoneId == screenId) null else entity.zoneId, // No zone when it equals the screen ID
                    entity.contentId,
                    entity.contentTitle,
                    entity.contentUrl,
                    entity.mimeType,
                    Instant.ofEpochMilli(entity.startedAt).toString(), // Convert millis to ISO
                    entity.endedAt?.let { Instant.ofEpochMilli(it).toString() },
                    entity.durationSeconds ?: 0, // Default to 0 if null
                    entity.eventType
                )
            }
            
            // Create batch request
            val request = ProofOfPlayBatchRequest(
                screenId,
                events
            )
            
            // The raw response passes through apiErrorHandler to become a Result. On failure, the
            // return inside the inline onFailure exits the whole method early, leaving every row
            // unsynced for retry.
            val result = apiErrorHandler.handle(apiService.submitProofOfPlayBatch(request))
            
            result.onFailure { error ->
                Timber.e(error, "Failed to sync proof of play events")
                return Result.failure(error)
            }
            
            val response = result.getOrThrow()
            
            // Mark all as synced if batch succeeded
            val syncedAt = System.currentTimeMillis()
            // Every fetched row is marked synced, not just processedCount of them. The returned
            // count is the server's processedCount, which can differ from unsynced.size.
            val eventIds = unsynced.map { it.id }
            proofOfPlayEventDao.markEventsSynced(eventIds, syncedAt)
            
            Timber.d("Successfully synced ${response.processedCount} proof of play events")
            
            // Clean up old synced events (older than 7 days)
            val sevenDaysAgo = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000L)
            // Cleanup runs only after a successful upload. The cutoff is 604,800,000 ms
            // (7×24×60×60×1000) before the current time.
            val deleted = proofOfPlayEventDao.deleteSyncedEventsOlderThan(sevenDaysAgo)
            if (deleted > 0) {
                Timber.d("Cleaned up $deleted old synced events")
            }
            
            Result.success(response.processedCount)
        } catch (error: Exception) {
            Timber.e(error, "Error syncing proof of play events")
            Result.failure(error)
        }
    }
}
