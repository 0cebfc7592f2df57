package app.playback

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer
import app.api.ApiClientProvider
import app.schedule.NtpSyncManager
import app.schedule.ScheduleCalculator
import app.schedule.ScheduleRuleMatcher
import app.server.time.MultiscreenConnectionChecker
import app.websocket.WebSocketService
import app.zones.ZoneInfo
import io.brararen.domain.model.ContentItemType
import io.brararen.domain.model.Zone
import io.brararen.domain.model.ZoneContentItem
import io.brararen.service.ErrorLogCaptureService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import layout.repository.PlayerSettingsRepository
import timber.log.Timber

class ZonePlayerImpl(
    private val context: Context,
    val zone: Zone,
    val contentRepository: ZoneInfo,
    val cacheManager: HtmlPathResolver,
    private val proofOfPlayTracker: ProofOfPlayTracker,
    private val multiscreenSyncCoordinator: MultiscreenConnectionChecker,
    val scheduleCalculator: ScheduleCalculator,
    private val ntpSyncManager: NtpSyncManager,
    private val apiClientProvider: ApiClientProvider<WebSocketService>,
    private val playerSettingsRepository: PlayerSettingsRepository,
    private val errorLog: ErrorLogCaptureService,
    private val ruleEvaluator: ScheduleRuleMatcher
) : ZonePlayerController {
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var ready = false
    var player: ExoPlayer? = null
    var preloadPlayer: ExoPlayer? = null // Player holding the preloaded next item
    // Outgoing player kept visible while the next item loads.
    var outgoingPlayer: ExoPlayer? = null
    val outgoingPlayerState = MutableStateFlow<ExoPlayer?>(null)
    var contentItems: List<ZoneContentItem> = emptyList()
    val currentIndex = MutableStateFlow(0)
    val resolvedHtmlContent = MutableStateFlow<String?>(null)
    val contentState = MutableStateFlow<PlaybackState?>(null)
    val isLoading = MutableStateFlow(false)
    val hasError = MutableStateFlow(false)
    // Set together with currentItemIndex when the item at that index has already been preloaded.
    var isMultiscreenSynced = false
    var currentItemIndex = 0
    var hasPreload = false
    var advancing = false // Prevent duplicate next() calls
    // Indices skipped because their schedule was not active.
    val scheduleSkippedIndices = mutableSetOf<Int>()
    // Ids of items whose COMPLETED proof of play must not be reported.
    val failedContentIds = mutableSetOf<String>()
    var timerItemId: String? = null
    var timerJob: Job? = null
    var preTriggerJob: Job? = null
    // Timestamp (epoch ms) when the timer for the current content item was started.
    private var contentStartTime: Long? = null
    var lastPositionMs = 0L
    var activeItemId: String? = null
    var positionMillis: Long = 0L
    var playAtMillis: Long? = null     // epoch ms at which the current item is due to start
    private var preloadJob: Job? = null
    var advertJob: Job? = null
    private var scheduledStartJob: Job? = null
    private var multiscreenPlayStarted = false
    private var fallbackPlayed = false
    private var advanceRequested = false
    private var isLoaded = false
    private val delayCappingEnabled = true

    /**
     * Moves playback on to the next playable content item, skipping items that are offline
     * or outside their schedule.
     */
    suspend fun nextInternal(): Result<Unit> {
        if (advancing) {
            Timber.d("Already advancing, skipping duplicate next() call")
            return Result.success(Unit)
        }
        try {
            advancing = true
            timerJob?.cancel()
            preTriggerJob?.cancel()
            timerItemId = null
            // setZoneResized() must not lose the resolved HTML content
            val savedHtml = resolvedHtmlContent.value
            setZoneResized(false)
            resolvedHtmlContent.value = savedHtml
            fallbackPlayed = false
            isLoaded = false
            preloadJob?.cancel()
            preloadJob = null
            advertJob?.cancel()
            advertJob = null
            scheduledStartJob?.cancel()
            scheduledStartJob = null
            if (contentItems.size == 1) activeItemId = null
            
            if (contentItems.isEmpty()) {
                Timber.e("*** NEXT() ERROR: contentItems is EMPTY for zone ${zone.id}! Cannot advance.")
                advancing = false
                return Result.failure(Exception("No content items to advance to"))
            }
            
            val currentIndex = this.currentIndex.value
            if (currentIndex < 0 || currentIndex >= contentItems.size) {
                Timber.e("*** NEXT() ERROR: Invalid current index $currentIndex for zone ${zone.id} with ${contentItems.size} items! Resetting to 0.")
                this.currentIndex.value = 0
                advancing = false
                return Result.failure(Exception("Invalid playlist index"))
            }
            val html = resolvedHtmlContent.value
            setZoneResized(false)
            resolvedHtmlContent.value = html
            
            val nextIndex = (currentIndex + 1) % contentItems.size
            Timber.d("*** NEXT() called for zone ${zone.id}: advancing from index $currentIndex to $nextIndex (total items: ${contentItems.size})")

            // ── PoP: COMPLETED ────────────────────────────────────────────────
            // Reported for the item being left, unless it is listed in failedContentIds (never rendered).
            val completedItem = contentItems.getOrNull(currentIndex)
            if (completedItem != null) {
                if (failedContentIds.remove(completedItem.id)) {
                    Timber.d("PoP: suppressing COMPLETED for '${completedItem.title}' \u2014 item never rendered")
                } else {
                    proofOfPlayTracker.trackContentCompleted(zone.id, completedItem)
                }
            }
            // ─────────────────────────────────────────────────────────────────
            
            // Special handling for fullscreen-zone: if only 1 item, don't advance (would create loop)
            if (zone.id == "fullscreen-zone" && contentItems.size == 1) {
                Timber.d("*** NEXT() fullscreen-zone has only 1 item, stopping auto-advance to prevent infinite loop")
                advancing = false
                return Result.success(Unit)
            }
            
            val currentItem = contentItems.getOrNull(currentIndex)
            val upcomingItem = contentItems.getOrNull(nextIndex % contentItems.size)
            
            if (currentItem == null || !currentItem.isMultiscreen) {
                if ((upcomingItem == null || !upcomingItem.isMultiscreen) && currentItem != null) {
                    val mime = currentItem.mimeType
                    if (mime != null && mime.startsWith("video/")) {
                        if (upcomingItem?.type == ContentItemType.HTML_PACKAGE || upcomingItem?.type == ContentItemType.WEB_PAGE) {
                            withContext(Dispatchers.Main + NonCancellable) {
                                outgoingPlayer = player
                                outgoingPlayerState.value = outgoingPlayer
                                Timber.d("Video→WebView transition: set outgoingPlayer to keep video visible during page load")
                            }
                        }
                    }
                }
            }
            
            if (currentItem != null) {
                val mimeType = currentItem.mimeType
                if (mimeType != null && mimeType.startsWith("video/") && currentItem.isMultiscreen) {
                    Timber.d("Advancing from multiscreen video: ${currentItem.title}")
                }
            }
            
            // Skip offline live-only items and non-multiscreen items outside their schedule,
            // at most once round the playlist.
            var candidateIndex = nextIndex
            var skipped = 0
            while (skipped < contentItems.size) {
                val candidate = contentItems.getOrNull(candidateIndex) ?: break
                if (!isBlockedByLiveOnly(candidate)) {
                    if (candidate.isMultiscreen) break
                    if (!isOutsideSchedule(candidate)) break
                }
                if (isBlockedByLiveOnly(candidate)) {
                    Timber.w("LIVE-ONLY-SKIP: Skipping '${candidate.title}' (offline)")
                    trackProofOfPlay(candidate)
                } else {
                    Timber.d("SCHEDULED-SKIP: Skipping '${candidate.title}' (schedule not currently active)")
                    scheduleSkippedIndices.add(candidateIndex)
                }
                skipped++
                candidateIndex = (candidateIndex + 1) % contentItems.size
            }
            
            this.currentIndex.value = candidateIndex
            saveIndex(candidateIndex)
            val nextItem = contentItems.getOrNull(candidateIndex)
            val isContinuingSameItem = nextItem != null && !nextItem.isMultiscreen && activeItemId == nextItem.id && playAtMillis != null && (playAtMillis!! > currentTimeMs() - 5000) &&
                    multiscreenSyncCoordinator.isSocketFlagSet() && multiscreenSyncCoordinator.isConnected()
            if (nextItem != null) {
                if (nextItem.id != activeItemId) activeItemId = null
            }
            if (nextItem != null && !nextItem.isMultiscreen && !isContinuingSameItem) playAtMillis = null
            
            if (nextItem != null && nextItem.isMultiscreen) {
                Timber.d("SYNC: ${if (multiscreenSyncCoordinator.isSocketFlagSet()) "PRIMARY" else "SECONDARY"} starting multiscreen transition: ${nextItem.title}")

                // Show the loading state immediately while the multiscreen item is prepared.
                isLoading.value = true
                hasError.value = false
                val hasVideoPreload = hasPreload && preloadPlayer != null
                val hasHtmlPreload = isMultiscreenSynced && currentItemIndex == candidateIndex && (nextItem.type == ContentItemType.HTML_PACKAGE || nextItem.type == ContentItemType.WEB_PAGE)
                if (hasHtmlPreload) {
                    // Already preloaded by the pre-trigger — just set Ready state, skip loading
                    Timber.d("SYNC: HTML already preloaded by pre-trigger, skipping loadContentItem: ${nextItem.title}")
                    contentState.value = PlaybackState.Ready(nextItem.id)
                } else if (hasVideoPreload) {
                    Timber.d("SYNC: Multiscreen video already preloaded, using preloaded player: ${nextItem.title}")
                    loadItemAt(candidateIndex)
                } else {
                    Timber.w("SYNC: Multiscreen video NOT preloaded, loading now: ${nextItem.title}")
                    loadItemAt(candidateIndex)
                }
                // Reset the pre-trigger preload state once it has been used.
                if (hasHtmlPreload) {
                    isMultiscreenSynced = false
                    currentItemIndex = -1
                }
                // A preloaded item is ready at once.
                if (hasVideoPreload || hasHtmlPreload) contentState.value = PlaybackState.Ready(nextItem.id)

                val leaderCheck = multiscreenSyncCoordinator.isSocketFlagSet()
                Timber.w("SYNC: MULTISCREEN ITEM ENCOUNTERED - isPrimaryScreen()=$leaderCheck")
                if (leaderCheck) {
                    val now = currentTimeMs()
                    // Reuse a recent pre-triggered playAt for this item, else broadcast a new one.
                    val effectivePlayAt = if (activeItemId == nextItem.id && playAtMillis != null && playAtMillis!! > now - 5000) {
                        playAtMillis!!
                    } else {
                        val played = now + 4_000L
                        Timber.w("SYNC: PRIMARY no pre-trigger for ${nextItem.title} - bootstrapping broadcast, playAt=$played")
                        broadcastMultiscreenPlay(this.currentIndex.value, (nextItem.duration ?: 10) * 1000L, played)
                        played
                    }
                    playAtMillis = effectivePlayAt
                    activeItemId = nextItem.id
                    startSwitchTimer(nextItem, effectivePlayAt)
                } else {
                    Timber.w("SYNC: SECONDARY SCREEN waiting for multiscreen play command")
                }
                Timber.d("SYNC: Waiting for ExoPlayer to reach STATE_READY, then will send MULTISCREEN_READY: ${nextItem.title}")
                advancing = false
                return Result.success(Unit)
            }
            
            loadItemAt(candidateIndex)

            val screenSynced = maybeHandleScreenSync()

            if (!screenSynced) {
                if (isContinuingSameItem) {
                    // Wait the remaining ms to playAtMillis, then start the item.
                    val targetMs = playAtMillis!!
                    val remainingMs = targetMs - currentTimeMs()
                    if (remainingMs > 0) {
                        Timber.d("SYNC: PRIMARY waiting ${remainingMs}ms for non-multiscreen item at playAt: ${nextItem?.title}")
                        delay(remainingMs)
                    }
                    Timber.d("SYNC: PRIMARY playing non-multiscreen item at playAt=$targetMs: ${nextItem?.title}")
                    skipToNext()
                    // Arm the timer for the following transition, measured from playAt.
                    if (nextItem != null) {
                        val dur = nextItem.duration
                        if (dur != null) {
                            val waitTime = maxOf(0L, dur * 1000L + targetMs - currentTimeMs())
                            timerJob?.cancel()
                            timerItemId = nextItem.id
                            contentStartTime = System.currentTimeMillis()
                            timerJob = scope.launch {
                                delay(waitTime)
                                if (timerItemId == nextItem.id) {
                                    nextInternal()
                                }
                            }
                            startPreTrigger(waitTime)
                        }
                    }
                    activeItemId = null
                    playAtMillis = null
                } else {
                    playAtScheduledTime()
                }
            }
            advancing = false
            Timber.d("*** NEXT() completed for zone ${zone.id}, now at index $candidateIndex")
            return Result.success(Unit)
        } catch (e: Exception) {
            Timber.e(e, "*** NEXT() failed for zone ${zone.id}")
            advancing = false
            return Result.failure(e)
        }
    }
}
