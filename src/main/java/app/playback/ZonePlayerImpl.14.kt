package app.playback

import android.content.Context
import android.content.SharedPreferences
import androidx.media3.exoplayer.ExoPlayer
import io.brararen.domain.model.ContentItemType
import io.brararen.domain.model.Zone
import io.brararen.domain.model.ZoneContentItem
import io.brararen.service.ErrorLogCaptureService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

class ZonePlayerImpl(
    private val context: Context,
    override val zone: Zone,
    private val contentRepository: ContentRepository,
    val cacheManager: ContentCacheManager,
    val proofOfPlayTracker: ProofOfPlayTracker,
    private val appContainer: AppContainer,
    private val clock: AuthoritativeClock,
    private val mediaPlayer: MediaPlayer,
    private val errorLog: ErrorLogCaptureService,
    private val ruleEvaluator: ScheduleRuleEvaluator,
    private val appState: AppState,
    private val networkMonitor: NetworkMonitor,
) : ZonePlayerController {
    // Coroutine and lifecycle
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val playlistPrefs: SharedPreferences =
        context.getSharedPreferences("casto_playlist", Context.MODE_PRIVATE)
    var ready = false

    // ExoPlayer instance(s) (video)
    val autoAdvance: Boolean = true
    val busyState = MutableStateFlow(false)
    val eventFlow: StateFlow<Boolean> = busyState.asStateFlow()

    var isLoaded = false
    var lastScheduleStartMs: Long? = null  // Last schedule anchor seen from the sync info

    val cachedEntries = LinkedHashMap<String, ContentCacheManager.CacheEntry?>()
    val activeItemIds = LinkedHashSet<Int>()
    val failedContentIds = LinkedHashSet<String>()
    val currentItemFlow = MutableStateFlow<ZoneContentItem?>(null)
    val currentTitleFlow: StateFlow<String?> =
        currentItemFlow.map { it?.title }.stateIn(scope, SharingStarted.Eagerly, null)
    val nextItemFlow: StateFlow<ZoneContentItem?> = MutableStateFlow<ZoneContentItem?>(null)

    // Index of the current item
    val currentIndex = MutableStateFlow(0)
    var contentItems: List<ZoneContentItem> = emptyList()

    var isPreparing = false
    var hasPreload = false  // Track if we have an active preload timer
    var advancing = false  // Guards against concurrent advancing
    var timerJob: Job? = null  // Tracks current timer to allow cancellation
    var timerItemId: String? = null  // Item ID the current timer was started for (detect timer-item mismatch)
    var contentStartTime: Long? = null  // When current content started (uses reference clock for sync)

    // Preloading state
    var preloadJob: Job? = null  // Background job for preparing next item
    // ID of the item most recently loaded into the active player
    var activeItemId: String? = null

    // Scheduled start support
    var playAtMillis: Long? = null  // When to start playback (Unix epoch ms)
    var advertJob: Job? = null  // Job waiting for advert completion
    var scheduledStartJob: Job? = null  // Background job waiting for playAtMillis to reach

    // Health check job - monitors player health during playback
    var healthCheckJob: Job? = null

    // Dual-player swap for seamless transitions
    var player: ExoPlayer? = null
    var preloadPlayer: ExoPlayer? = null
    var outgoingPlayer: ExoPlayer? = null
    // Public state exposure for ZonePlayerView
    val outgoingPlayerState = MutableStateFlow<ExoPlayer?>(null)
    val activePlayerState = MutableStateFlow<ExoPlayer?>(null)
    val preloadPlayerState = MutableStateFlow<ExoPlayer?>(null)

    private var monitorJob: Job? = null
    private var isStopping: Boolean = false

    // Release all resources and cancel the scope - call when player is permanently removed
    override fun release() {
        Timber.d("release() called for zone ${zone.id}, cancelling all coroutines")
        // Cancelling the scope first stops the monitor loop and any launched timers before the
        // players they touch are released.
        scope.cancel()
        // Guard against double-release: the outgoing player may be the same instance as the active one
        val sameInstance = outgoingPlayer === player
        player?.let { detachPlayer(it) }
        player?.release()
        player = null
        activePlayerState.value = null
        preloadPlayer?.let { detachPlayer(it) }
        preloadPlayer?.release()
        preloadPlayer = null
        preloadPlayerState.value = null
        if (!sameInstance) {
            outgoingPlayer?.let { detachPlayer(it) }
            outgoingPlayer?.release()
        }
        outgoingPlayer = null
        outgoingPlayerState.value = null
        cachedEntries.clear()
        // Reset all state to allow clean restart
        currentIndex.value = 0
        Timber.d("release() clearing contentItems for zone ${zone.id}")
        contentItems = emptyList()
        isPreparing = false
        hasPreload = false
        advancing = false
        timerJob?.cancel()
        timerJob = null
        preloadJob?.cancel()
        preloadJob = null
        advertJob?.cancel()
        advertJob = null
        scheduledStartJob?.cancel()
        scheduledStartJob = null
        activeItemId = null
        setZoneResized(false)
        healthCheckJob?.cancel()
        healthCheckJob = null
        Timber.d("ZonePlayer ${zone.id} released, scope cancelled, and state reset")
    }

    fun startScheduledItemMonitor() {
        // Only one monitor loop may run; a second call replaces the first.
        monitorJob?.cancel()
        // Indices recorded against the previous `contentItems` would otherwise trigger jumps on
        // the wrong items.
        activeItemIds.clear()
        monitorJob = scope.launch {
            while (isActive) {
                delay(1000)
                // Runs once per second, and not at all while an advance is in progress or when the
                // zone has neither items nor schedules.
                if (!advancing && (contentItems.isNotEmpty() || zone.schedules.isNotEmpty())) {
                    // Schedule-anchored transition detection:
                    // converge immediately when the schedule anchor from the sync info changes.
                    if (!isLoaded) {
                        // Anchor tracking only applies while nothing is loaded.
                        val session = appState.syncInfo.value
                        val scheduleStartTimeMs = session?.scheduleStartTimeMs
                        if (session?.syncMode == "schedule" && scheduleStartTimeMs != null
                            && scheduleStartTimeMs > 0 && scheduleStartTimeMs != lastScheduleStartMs
                        ) {
                            Timber.i("SCHEDULE-SYNC: Detected anchor transition (was=$lastScheduleStartMs, now=$scheduleStartTimeMs), converging immediately")
                            lastScheduleStartMs = scheduleStartTimeMs
                            // The anchor was already recorded above, so without a clock offset
                            // this transition is dropped, not retried on the next pass.
                            if (clock.hasOffset) {
                                // Holding `advancing` keeps the loop condition false for other
                                // work while converging; it is cleared again before `continue`.
                                advancing = true
                                timerJob?.cancel()
                                timerItemId = null
                                contentStartTime = null
                                handleScheduleSyncPlayback(scheduleStartTimeMs)
                                advancing = false
                                // Skips both the item scan and `refreshZoneActiveState()` for this
                                // pass.
                                continue // Skip to next monitor iteration
                            }
                        } else if (scheduleStartTimeMs != null && scheduleStartTimeMs > 0) {
                            lastScheduleStartMs = scheduleStartTimeMs
                        }
                    }
                    val idx = currentIndex.value
                    // Entries in `activeItemIds` are list indices, not item IDs.
                    for ((i, item) in contentItems.withIndex()) {
                        // Skip the currently playing item
                        if (i == idx) continue
                        // Multiscreen items manage their own schedule
                        if (item.isMultiscreen) continue
                        val isActiveNow = isScheduledNow(item)
                        if (isActiveNow) {
                            activeItemIds.add(i)
                        } else if (activeItemIds.contains(i)) {
                            activeItemIds.remove(i)
                            // Schedule state of this item changed since the previous pass
                            val scheduleGraph = appState.scheduleGraph.value
                            val itemSchedule = scheduleGraph?.let { findItemSchedule(it, item) }
                            // Only items with explicit schedules in the schedule graph cause a
                            // jump.
                            if (itemSchedule != null && itemSchedule.schedules.isNotEmpty()) {
                                // Jump to this item immediately
                                Timber.i("SCHEDULED-MONITOR: Item '${item.title}' schedule transitioned to active, jumping to it")
                                advancing = true
                                timerJob?.cancel()
                                timerItemId = null
                                currentIndex.value = i
                                loadItemAt(i)
                                skipToNext()
                                advancing = false
                                // At most one jump per pass; the remaining items are checked on
                                // the next tick.
                                break
                            }
                        }
                    }
                    refreshZoneActiveState()
                }
            }
        }
    }

    // Item that will play next
    override val contentFlow: StateFlow<ZoneContentItem?> get() = nextItemFlow
    override val syncFlow: StateFlow<String?> get() = currentTitleFlow
    override val statusFlow: StateFlow<Boolean> get() = eventFlow

    /**
     * Falls back to the device wall clock until the authoritative clock has an offset.
     */
    fun currentTimeMs(): Long = if (clock.hasOffset) clock.nowMs else System.currentTimeMillis()

    override fun setScreenId(contentId: String) {
        // Ignored when nothing is playing, when the ID is not the current item's, or when that
        // item is not a web page.
        val item = currentItemFlow.value ?: return
        if (item.id == contentId && item.type == ContentItemType.WEB_PAGE) {
            Timber.w("WEB-PAGE: '${item.title}' failed to load or timed out — skipping item")
            val zoneId = zone.id
            val tracker = proofOfPlayTracker
            // A skip is reported only while the app is in the foreground and tracking is enabled.
            if (!tracker.isInForeground()) {
                Timber.d("Skipping proof-of-play tracking: app not in foreground")
            } else if (!tracker.enabledFlow.value) {
                Timber.d("Skipping proof-of-play tracking: disabled by CMS")
            } else {
                // Runs on the tracker's own scope, not this player's.
                tracker.scope.launch { tracker.trackSkipped(zoneId, item) }
            }
            // Recorded before the skip is launched.
            failedContentIds.add(contentId)
            scope.launch { skipToNext() }
        }
    }

}
