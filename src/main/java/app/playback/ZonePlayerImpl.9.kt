package app.playback

import android.content.Context
import app.schedule.NtpSyncManager
import app.schedule.ScheduleCalculator
import app.schedule.ScheduleRuleMatcher
import app.server.time.MultiscreenConnectionChecker
import app.util.AppLogger
import app.websocket.WebSocketService
import io.brararen.domain.model.ContentItemType
import io.brararen.domain.model.Zone
import io.brararen.domain.model.ZoneContentItem
import io.brararen.service.ErrorLogCaptureService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import layout.repository.PlayerSettingsRepository

class ZonePlayerImpl(
    private val zone: Zone,
    private val contentRepository: ZoneInfo,
    private val cacheManager: HtmlPathResolver,
    private val context: Context,
    private val appContainer: MultiscreenConnectionChecker,
    private val proofOfPlayTracker: ProofOfPlayTracker,
    private val clock: NtpSyncManager,
    private val mediaPlayer: ScheduleCalculator,
    private val apiClientProvider: ApiClientProvider<WebSocketService>,
    private val playerSettingsRepository: PlayerSettingsRepository,
    private val errorLog: ErrorLogCaptureService,
    private val ruleEvaluator: ScheduleRuleMatcher
) : ZonePlayer {

    private var activeItemId: String? = null

    // Content items for this zone
    private var contentItems: List<ZoneContentItem> = emptyList()

    /**
     * Plays the item at [targetIndex], waiting until the clock reaches [playAt] when it lies in the future.
     * Multiscreen HTML items are loaded 2000ms before [playAt].
     */
    suspend fun playAtIndex(targetIndex: Int, playAt: Long): Result<Unit> {
        // Any exception thrown while waiting or loading is logged and returned as a failed Result
        // rather than propagated to the caller.
        return try {
            // Check bounds before doing anything
            if (targetIndex < 0 || targetIndex >= contentItems.size) {
                // An out-of-range index returns here, before any timer or job is cancelled, so the
                // current item keeps playing.
                AppLogger.w("SYNC: playAtIndex - invalid index $targetIndex for zone ${zone.id} (${contentItems.size} items)")
                return Result.failure(Exception("Invalid playlist index: $targetIndex"))
            }

            val item = contentItems[targetIndex]
            val currentIdx = this@ZonePlayerImpl.currentIndex.value
            AppLogger.w("SYNC: playAtIndex - zone ${zone.id}, currentIndex=$currentIdx, targetIndex=$targetIndex (${item.title}), playAt=$playAt")

            // Cancel all running timers/jobs
            timerJob?.cancel(); timerJob = null; timerItemId = null
            // Pending timers and jobs are cancelled before any waiting, so none of them can switch
            // items while this call waits for playAt.
            advertJob?.cancel(); advertJob = null
            scheduledStartJob?.cancel(); scheduledStartJob = null
            preloadJob?.cancel(); preloadJob = null

            // Synchronized clock time when available, else the system time
            fun now() = if (clock.hasOffset) clock.getNowMs() else System.currentTimeMillis()

            if (item.isMultiscreen()) {
                val isSecondaryVideo = item.mimeType?.startsWith("video/") == true
                val isSecondaryHtml = item.type == ContentItemType.HTML_PACKAGE || item.type == ContentItemType.WEB_PAGE
                // Set once the HTML item was already loaded ahead of playAt
                var htmlPreloaded = false

                // For scheduled playback: check if we need to wait for scheduled time
                if (playAt > 0) {
                    // A playAt of zero or less, or one already in the past, means no waiting and
                    // no early preload.
                    val delayMs = playAt - now()
                    if (delayMs > 0) {
                        AppLogger.w("SYNC: 🎯 Pre-load wait for ${delayMs}ms until playAt=$playAt (preloading ${item.title})")

                        // Preload the video before the scheduled time
                        if (isSecondaryVideo && currentIdx != targetIndex) {
                            withContext(Dispatchers.Main) { preloadSecondary(item) }
                        }

                        // HTML: preload 2 seconds before scheduled time, then wait for playAt
                        if (isSecondaryHtml && currentIdx != targetIndex) {
                            // The HTML load is aimed at 2000ms before playAt. For example, with
                            // playAt=10000 and now=7500 it waits 500ms and loads at 8000. With
                            // under 2000ms left, it loads at once.
                            val htmlPreloadWaitMs = (playAt - 2000) - now()
                            if (htmlPreloadWaitMs > 0) {
                                delay(htmlPreloadWaitMs)
                            }
                            AppLogger.d("SYNC: Preloading HTML 2000ms before playAt: ${item.title}")
                            // Keep the progress text across setZoneResized
                            val savedProgress = progressState.value
                            setZoneResized(false)
                            progressState.value = savedProgress
                            activeItemId = null
                            currentIndex.value = targetIndex
                            saveIndex(targetIndex)
                            loadItemAt(targetIndex)
                            // This flag stops the block below from loading the same item a second
                            // time.
                            htmlPreloaded = true
                        }

                        // Wait for the scheduled playAt time
                        val playAtWaitMs = playAt - now()
                        if (playAtWaitMs > 0) {
                            delay(playAtWaitMs)
                        }
                        AppLogger.w("SYNC: 🎯 Pre-load wait complete, loading ${item.title} now")
                    }
                }

                // Only load item if moving to a DIFFERENT index and it was not preloaded
                if (currentIdx != targetIndex && !htmlPreloaded) {
                    activeItemId = null
                    currentIndex.value = targetIndex
                    saveIndex(targetIndex)
                    loadItemAt(targetIndex)
                    // The progress text is read after loadItemAt and put back after
                    // setZoneResized, so only the resize's effect on it is undone.
                    val savedProgress = progressState.value
                    setZoneResized(false)
                    progressState.value = savedProgress
                }

                // These flags are set whether or not the index changed.
                loadingState.value = true
                errorState.value = false

                // Route to playMultiscreenContent for all multiscreen items
                playMultiscreenContent(playAt)
            } else {
                // Non-multiscreen: wait for playAt if specified, then load item
                if (playAt > 0) {
                    val delayMs = playAt - now()
                    if (delayMs > 0) {
                        AppLogger.d("SYNC: playAtIndex - waiting ${delayMs}ms for non-multiscreen item ${item.title}")
                        delay(delayMs)
                    }
                }
                if (currentIdx != targetIndex) {
                    currentIndex.value = targetIndex
                    saveIndex(targetIndex)
                    loadItemAt(targetIndex)
                }

                skipToNext()
            }

            Result.success(Unit)
        } catch (e: Exception) {
            AppLogger.e(e, "SYNC: playAtIndex failed for zone ${zone.id} at index $targetIndex")
            Result.failure(e)
        }
    }

}
