package app.playback

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer
import app.codec.CodecCapabilityProbe
import app.server.time.MultiscreenConnectionChecker
import app.network.ApiClientProvider
import app.schedule.NtpSyncManager
import app.schedule.ScheduleCalculator
import app.schedule.ScheduleRuleMatcher
import layout.repository.PlayerSettingsRepository
import app.websocket.ScreenSyncManager
import app.websocket.WebSocketService
import app.zone.ZoneInfo
import io.brararen.domain.model.ScreenSyncInfo
import io.brararen.domain.model.Zone
import io.brararen.domain.model.ZoneContentItem
import io.brararen.service.ErrorLogCaptureService
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import timber.log.Timber

class ZonePlayerImpl @Inject constructor(
    private val context: Context,
    private val zone: Zone,
    private val contentRepository: ZoneInfo,
    private val cacheManagerPathResolver: HtmlPathResolver,
    private val proofOfPlayTracker: ProofOfPlayTracker,
    private val appContainer: MultiscreenConnectionChecker,
    private val clock: NtpSyncManager,
    private val mediaPlayer: ScheduleCalculator,
    private val apiClientProvider: ApiClientProvider<WebSocketService>,
    private val contentRepository2: PlayerSettingsRepository,
    private val errorLog: ErrorLogCaptureService,
    private val ruleEvaluator: ScheduleRuleMatcher,
    private val appState: AppState,
    private val contentStore: ScreenSyncManager,
    private val codecCapabilitiesCollector: CodecCapabilityProbe
) : ZonePlayer {
    /**
     * Coroutines launched here run on the main thread, so the players and state fields are touched
     * from a single thread.
     */
    private val scope = MainScope()

    private var timerJob: Job? = null
    private var healthCheckJob: Job? = null
    private var lastPositionMs: Long = 0L
    private var contentEnded = false

    /** Set once the primary has started screen-sync playback for the current item. */
    private var screenSyncPlayStarted = false

    /** Set when playback advances on a screen-sync advance command; cleared once handled. */
    private var advanceFromCommand = false

    /** Last applied schedule start time. */
    private var lastScheduleStartMs: Long? = null

    private var activeItemId: String? = null

    /**
     * Handle for the current web-page item's pending job. Cancelled when a
     * new web-page item loads.
     */
    private var activeHandle: Job? = null

    /** ExoPlayer video playback. */
    private var player: ExoPlayer? = null

    /** Secondary player. */
    private var preloadPlayer: ExoPlayer? = null

    private var advertJob: Job? = null
    /** Pending scheduled multiscreen content start. */
    private var scheduledStartJob: Job? = null
    private var isInitialized = false
    /** Video-cap settings currently applied. */
    val videoCapConfig = MutableStateFlow(app.util.PlaybackConfigSnapshot.DEFAULT)
    /** Desired video-cap settings for the current playback context. */
    private val playbackConfig = MutableStateFlow(app.util.PlaybackConfigSnapshot.DEFAULT)
    /** Whether the desired settings differ from a currently limited configuration. */
    private val hasVideoCapIncrease =
        combine(videoCapConfig, playbackConfig) { current, desired ->
            desired.enabled && current.isLimited &&
                (desired.copy(enabled = current.enabled) != current)
        }
            .stateIn(scope, SharingStarted.WhileSubscribed(5000), false)

    private val loadCount = MutableStateFlow(0)
    private val currentItemFlow = MutableStateFlow<ZoneContentItem?>(null)

    /** Item IDs already tracked for proof-of-play since they were last loaded. */
    private val pendingIds = linkedSetOf<String>()

    /** Item IDs skipped because they could not be shown. */
    private val failedContentIds = mutableSetOf<String>()
    private val contentState = MutableStateFlow<ContentState>(ContentState.NoSchedule)
    private val errorState = MutableStateFlow(false)

    /**
     * Shows a web-page item. Live-only items are skipped while offline;
     * multiscreen items wait for a synchronised start instead of starting
     * the content timer.
     */
    @kotlin.Suppress("ReturnCount")
    private fun loadWebPageItem(item: ZoneContentItem) {
        if (item.isMultiscreen && item.multiscreenSettings == null) {
            Timber.w(
                "WEB-PAGE: '${item.title}' is marked multiscreen but has no " +
                    "multiscreenSettings — rendering as a normal single-screen item",
            )
        }
        // Live-only items can't be shown offline: track proof-of-play, mark the
        // item as skipped and move on.
        val isBlockedByLiveOnly = this.isBlockedByLiveOnly(item)
        if (isBlockedByLiveOnly) {
            Timber.w(
                "WEB-PAGE: Offline — skipping live_only item '${item.title}'",
            )
            trackProofOfPlay(item)
            failedContentIds.add(item.id)
            // Cancelling the previous handle leaves at most one pending advance.
            activeHandle?.cancel()
            activeHandle = scope.launch {
                advanceToNext()
            }
            return
        }
        // Cancel any in-flight job from a previous web-page item.
        activeHandle?.cancel()
        currentItemFlow.value = item
        contentState.value = ContentState.Ready(item.id)
        // Clearing the id lets trackProofOfPlay record this load.
        pendingIds.remove(item.id) // allow proof-of-play to be tracked again
        loadCount.value++

        Timber.d(
            "Loaded web-page item: ${item.title}, url=${item.url}, duration=${item.duration}s, " +
                "timeoutMs=${item.timeoutMs}, refreshIntervalMs=${item.refreshIntervalMs}",
        )

        // Pause, mute and rewind the video players shortly after the web page takes over.
        scope.launch {
            delay(600)
            player?.apply {
                pause()
                volume = 0f
                seekTo(0L)
            }
            preloadPlayer?.apply {
                pause()
                volume = 0f
                seekTo(0L)
            }
        }
        // Stops the previous item's timer from advancing past this page; multiscreen items do not
        // restart it.
        timerJob?.cancel()

        // Multiscreen items start in sync with the other screens instead of on
        // the local content timer.
        if (item.isMultiscreen) {
            errorState.value = true
            armPlayTimeout(item)
            val isActivelyHosting = activeItemId == item.id
            // Bootstrap only when paired, no scheduled start is pending and this item is not
            // already hosted, so one item never gets two starts.
            if (appContainer.webSocketManager.isPaired && scheduledStartJob?.isActive != true && !isActivelyHosting) {
                Timber.w(
                    "SYNC: PRIMARY has no scheduled start for web-page ${item.title} — bootstrapping fallback start",
                )
                scope.launch { bootstrapMultiscreenStart(item) }
            }
            return
        }

        startContentTimer(item)
    }

    /**
     * Tracks proof-of-play for [item] once per load, if the app is in the
     * foreground and tracking is enabled by the CMS.
     */
    private fun trackProofOfPlay(item: ZoneContentItem) {
        val itemId = item.id

        // Already tracked since the item was last loaded.
        if (!pendingIds.add(itemId)) {
            return
        }

        val resolvedZoneId = zone.id
        val tracker = proofOfPlayTracker
        if (!tracker.isAppInForeground()) {
            Timber.d("Skipping proof-of-play tracking: app not in foreground")
        } else if (!tracker.isTrackingEnabled.value) {
            Timber.d("Skipping proof-of-play tracking: disabled by CMS")
        } else {
            // Recording runs on the tracker's scope, not this player's.
            tracker.scope.launch { tracker.recordPlay(resolvedZoneId, item) }
        }
    }

    /**
     * Starts the current item through screen sync when a sync group is active.
     * Returns `true` if screen sync took over playback, `false` for normal playback.
     */
    private suspend fun maybeHandleScreenSync(): Boolean {
        val syncInfo: ScreenSyncInfo = appState.screenSync.syncInfo.value ?: return false
        val item = currentItemFlow.value ?: return false
        // Multiscreen items, and zones inside a multiscreen display, are left to the multiscreen
        // protocol.
        if (item.isMultiscreen) {
            return false
        }
        if (appContainer.webSocketManager.isInMultiscreenDisplay()) {
            Timber.d("SCREEN-SYNC: Zone is in a multiscreen display - multiscreen protocol owns playback for ${item.title}")
            return false
        }
        if (syncInfo.syncMode == "schedule") {
            val scheduleStartTimeMs = syncInfo.scheduleStartTimeMs
            // A missing or non-positive schedule start cannot be aligned to, so normal playback is
            // used.
            if (scheduleStartTimeMs == null || scheduleStartTimeMs <= 0L) {
                Timber.w("SCREEN-SYNC: syncMode=schedule but no scheduleStartTimeMs, falling back to normal playback")
                return false
            }
            if (!clock.isInitialized) {
                Timber.w("SCREEN-SYNC: syncMode=schedule but NTP not initialized, falling back to normal playback")
                return false
            }
            return handleScheduleSyncPlayback(scheduleStartTimeMs)
        }
        // A screen-sync advance command already lines the screens up, so no new play-ready round
        // is sent; the flag is cleared so the next ordinary load sends one again.
        if (!advanceFromCommand) {
            val contentId = item.contentId
            // Sync messages use the content id without its "api-content-" prefix, so
            // "api-content-42" becomes "42"; items without a contentId use their own id.
            val syncContentId = if (contentId != null) contentId.replace("api-content-", "") else item.id
            if (syncInfo.isPrimary) {
                Timber.w("SCREEN-SYNC: Primary screen triggering play-ready for ${item.title}")
                // Start two seconds ahead so the play-ready can reach the other screens first: NTP
                // time 1_000_000 gives startAtMs 1_002_000. The NTP clock is used when
                // initialised, otherwise the device clock.
                val startAtMs = (if (clock.isInitialized) clock.currentTimeMs() else System.currentTimeMillis()) + 2000
                // A null duration counts as 10 seconds, giving 10_000 ms.
                val durationMs = 1000L * (item.duration ?: 10)
                scope.launch {
                    if (contentStore.sendPlayReady(syncContentId, durationMs, startAtMs)) {
                        Timber.w("SCREEN-SYNC: Primary play-ready sent for ${item.title}")
                    } else {
                        Timber.w("SCREEN-SYNC: Primary play-ready failed, will play locally as fallback")
                    }
                    // The wait is measured again after sending, so time spent in sendPlayReady
                    // shortens it; if sending took longer than two seconds, playback falls through
                    // without delay.
                    val waitMs = startAtMs - (if (clock.isInitialized) clock.currentTimeMs() else System.currentTimeMillis())
                    if (waitMs > 0L) {
                        delay(waitMs)
                    }
                    // Play locally if playback hasn't started and the item is still current.
                    if (!screenSyncPlayStarted && currentItemFlow.value?.id == item.id) {
                        Timber.w("SCREEN-SYNC: Primary local fallback play for ${item.title}")
                        playScreenSyncContent(startAtMs)
                    }
                }
                // True even if play-ready failed, because the launched job still plays locally at
                // startAtMs.
                return true
            }
            Timber.w("SCREEN-SYNC: Secondary screen waiting for play command for ${item.title}")
            contentState.value = ContentState.Ready(item.id)
            scope.launch { awaitScreenSyncPlay(item) }
            return true
        }
        Timber.d("SCREEN-SYNC: Advancing from advance command, skipping play-ready for ${item.title}")
        advanceFromCommand = false
        if (!syncInfo.isPrimary) {
            contentState.value = ContentState.Ready(item.id)
            scope.launch { awaitScreenSyncPlay(item) }
            return true
        }
        // The primary starts at once, passing 0 rather than a computed start time.
        playScreenSyncContent(0L)
        return true
    }
}
