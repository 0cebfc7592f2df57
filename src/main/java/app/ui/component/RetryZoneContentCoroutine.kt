/*
 * Reacts to a playback error for one zone. When the observed state is an error, it reports the
 * failure to the error capture service in a separately launched coroutine, then tracks attempts
 * per content id in the shared retry map. Below the limit it waits a growing backoff and calls
 * zoneController.next(). At the limit it reports a final error, clears the count, waits one second
 * and calls next(). invoke suspends for these delays, so it must run inside a coroutine.
 */
package app.ui.component

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.util.AppLogger
import app.playback.PlaybackState
import app.playback.ZonePlayerController
import io.brararen.domain.model.ZoneContentItem
import io.brararen.service.ErrorLogCaptureService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.min

class RetryZoneContentCoroutine(
    val service: ErrorLogCaptureService?,
    val zoneController: ZonePlayerController,
    val playbackState: State<PlaybackState>,
    val currentContentItem: State<ZoneContentItem?>,
    val coroutineScope: CoroutineScope,
    val contentRetryAttempts: MutableState<MutableMap<String, Int>>
) {
    suspend fun invoke() {
        val state = playbackState.value
                            if (state !is PlaybackState.Error) return
                            
                            // The cast repeats the smart cast above. contentId prefers the id
                            // carried by the error and falls back to the item currently shown.
                            val errorState = state as PlaybackState.Error
                            val contentId = errorState.contentId ?: currentContentItem.value?.id
                            val errorMsg = "Content failed: ${currentContentItem.value?.title}" +
                                         " (ID: $contentId) - Error: ${errorState.error}"
                            
                            // LOG TO CMS
                            if (service != null) {
                                // This runs in its own coroutine so invoke does not wait on the
                                // report, and any exception from captureError is caught and logged
                                // instead of ending the retry flow.
                                coroutineScope.launch {
                                    try {
                                        service.captureError(
                                            error = Exception(errorMsg),
                                            type = "player_error",
                                            label = "ZoneContainer - Zone: ${zoneController.zone.id}"
                                        )
                                        AppLogger.logger.d("Error logged to CMS: $errorMsg")
                                    } catch (e: Exception) {
                                        AppLogger.logger.e(e, "Failed to log error to CMS")
                                    }
                                }
                            }
                            
                            // Without an id there is no key for the retry map, so the error is
                            // only reported.
                            if (contentId == null) return
                            
                            val maxAttempts = 3
                            // Counts persist across calls in this shared map, which is mutated in
                            // place rather than replaced by assigning a new map to the state.
                            val currentAttempts = contentRetryAttempts.value[contentId] ?: 0
                            
                            // With maxAttempts 3, this branch runs on the fourth error for the
                            // same id, after counts 1, 2 and 3 were stored. Removing the entry
                            // means a later error for that id starts again at zero.
                            if (currentAttempts >= maxAttempts) {
                                // Content failed after multiple attempts, skip to next item
                                AppLogger.logger.e("Content failed after $maxAttempts attempts: $contentId. Skipping to next item.")
                                // Reset this content's retry count for next cycle
                                contentRetryAttempts.value.remove(contentId)
                                
                                // LOG "GIVE UP" TO CMS
                                if (service != null) {
                                    // Reported as player_error_final so it can be told apart from
                                    // the per-attempt reports.
                                    coroutineScope.launch {
                                        try {
                                            service.captureError(
                                                error = Exception("Content failed after $maxAttempts attempts: ${currentContentItem.value?.title} - ${errorState.error}"),
                                                type = "player_error_final",
                                                label = "ZoneContainer - Zone: ${zoneController.zone.id}"
                                            )
                                        } catch (e: Exception) {
                                            AppLogger.logger.e(e, "Failed to log final error to CMS")
                                        }
                                    }
                                }
                                
                                // Short delay before moving on
                                kotlinx.coroutines.delay(1000) 
                                
                                // The return skips the backoff path below.
                                zoneController.next()
                                return
                            }
                            
                            // EXPONENTIAL BACKOFF
                            // Calculate delay: 1s, 2s, 4s... capped at 4s
                            val nextAttempt = currentAttempts + 1
                            // Worked values: 0 prior attempts gives 1000 ms, 1 gives 2000 ms and 2
                            // gives 4000 ms. A count of 3 takes the give-up branch instead.
                            val backoffDelay = min(1000L * (1 shl currentAttempts), 4000L)
                            
                            AppLogger.logger.w("Content failed to load: $contentId, attempt $nextAttempt/$maxAttempts. Error: ${errorState.error}")
                            
                            // Increment retry count
                            contentRetryAttempts.value[contentId] = nextAttempt
                            
                            // The count is stored before this wait, so it is already raised if
                            // invoke runs again during the delay.
                            kotlinx.coroutines.delay(backoffDelay)
                            AppLogger.logger.d("Retrying content: $contentId")
                            
                            zoneController.next()
    }
}
