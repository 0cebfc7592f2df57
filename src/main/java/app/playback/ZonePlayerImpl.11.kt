package app.playback

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import app.api.ApiClientProvider
import app.content.ZoneInfo
import app.server.time.MultiscreenConnectionChecker
import app.schedule.NtpSyncManager
import app.schedule.ScheduleCalculator
import app.schedule.ScheduleRuleMatcher
import layout.repository.PlayerSettingsRepository
import app.websocket.WebSocketService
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
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class ZonePlayerImpl(
    private val context: Context,
    private val zone: Zone,
    private val contentRepository: ZoneInfo,
    private val mediaCache: MediaCache,
    private val cacheManager: HtmlPathResolver,
    private val proofOfPlayTracker: ProofOfPlayTracker,
    private val appContainer: MultiscreenConnectionChecker,
    private val clock: NtpSyncManager,
    private val mediaPlayer: ScheduleCalculator,
    private val apiClientProvider: ApiClientProvider<WebSocketService>,
    private val contentRepository2: PlayerSettingsRepository,
    private val errorLog: ErrorLogCaptureService,
    private val ruleEvaluator: ScheduleRuleMatcher
) : ZonePlayerController {

    /**
     * SupervisorJob keeps one failing timer coroutine from cancelling the others. Main means
     * timers call next() and touch the players on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var player: ExoPlayer? = null
    private var outgoingPlayer: ExoPlayer? = null

    /**
     * Volatile so writes are visible to reads on other threads.
     */
    @Volatile private var preTriggerActive = false

    private val _state = MutableStateFlow<PlaybackState>(PlaybackState.Idle)
    override val state: StateFlow<PlaybackState> = _state.asStateFlow()

    private val _currentItemId = MutableStateFlow<String?>(null)
    private val currentItemId: StateFlow<String?> = _currentItemId.asStateFlow()

    private val _playerError = MutableStateFlow<String?>(null)

    private val _playlistRefreshSignal = MutableStateFlow(0L)

    private val playlistPrefs = context.getSharedPreferences("signageos_playlist_state", Context.MODE_PRIVATE)

    private val active = true

    // ═══════════════════════════════════════════════════════════════════════
    // SYNC STATE
    // ═══════════════════════════════════════════════════════════════════════

    private var timerJob: Job? = null
    private var timerItemId: String? = null
    private var contentStartTime: Long? = null

    private var fallbackPlayed = false
    private var lastPositionMs: Long = 0L
    private var lastSyncTime = 0L

    // ═══════════════════════════════════════════════════════════════════════
    // PLAYLIST STATE
    // ═══════════════════════════════════════════════════════════════════════

    private var activeItemId: String? = null

    private var contentItems = listOf<ZoneContentItem>()

    private val _activeItem = MutableStateFlow<ZoneContentItem?>(null)
    private val _busy = MutableStateFlow(false)
    private val _currentIndex = MutableStateFlow(0)

    // ═══════════════════════════════════════════════════════════════════════
    // MULTISCREEN STATE
    // ═══════════════════════════════════════════════════════════════════════

    private var scheduledStartJob: Job? = null
    private var advertJob: Job? = null
    private var preloadJob: Job? = null
    private var waitingForReady = false
    private var advancePending = false
    private var advancing = false
    private var loopResyncInProgress = false
    private var initialized = false
    private var outgoingPrepared = false
    private var currentVideoId: String? = null
    private var playAtMillis: Long? = null

    // ═══════════════════════════════════════════════════════════════════════
    // PUBLIC API
    // ═══════════════════════════════════════════════════════════════════════

    override fun getZone(): Zone = zone
    override fun isActive(): Boolean = active
    override fun getRefreshFlow(): MutableStateFlow<Long> = _playlistRefreshSignal

    fun saveIndex(index: Int) {
        // The key is per zone, so zones sharing this preferences file keep separate indices.
        // apply() writes asynchronously.
        playlistPrefs.edit().putInt("zone_${zone.id}_index", index).apply()
    }

    // ═══════════════════════════════════════════════════════════════════════
    // PLAYLIST CONTROL
    // ═══════════════════════════════════════════════════════════════════════

    override fun loadContentFromMaster(): Result<Unit> {
        return try {
            // An empty playlist fails without touching the current index.
            if (contentItems.isEmpty()) {
                return Result.failure(Exception("Invalid index: 0"))
            }
            _currentIndex.value = 0
            loadItemAt(0)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun play(): Result<Unit> {
        return try {
            val currentItem = _activeItem.value
            val isVideo = currentItem?.mimeType?.startsWith("video/") == true
            // Every play() clears the advancing flag, whatever state it was left in.
            advancing = false
            Timber.d("play() called for zone ${zone.id}, currentItem: ${currentItem?.title}, isVideo: $isVideo, timerActive: ${timerJob?.isActive}")

            // While a non-video item shows, the next video is loaded into the player beneath it.
            // NonCancellable lets the preload finish even if the caller is cancelled mid-way.
            if (outgoingPlayer != null && !isVideo) {
                withContext(Dispatchers.Main + NonCancellable) {
                    val nextItem = contentItems.getOrNull(findNextIndex(_currentIndex.value))
                    if (currentItem != null && nextItem?.mimeType?.startsWith("video/") == true) {
                        preloadNextVideo(nextItem)
                    }
                }
            }

            // Track started content for non-video types
            if (isVideo) {
                // For video only the id is recorded; no proof-of-play start is tracked in this
                // method.
                activeItemId = currentItem?.id
            } else if (currentItem != null) {
                proofOfPlayTracker.trackContentStarted(zone.id, currentItem)
            }

            if (!isVideo) {
                // Start the item timer once the content is ready and no timer runs for this item yet
                if (currentItem != null && !currentItem.isMultiscreen && _state.value is PlaybackState.Ready &&
                    timerItemId != currentItem.id
                ) {
                    val dur = currentItem.duration
                    if (dur != null) {
                        // Duration is in seconds, so 15 gives 15000 ms.
                        val ms = dur * 1000L
                        // Only one pending next() may exist; the old timer is cancelled before a
                        // new one starts.
                        timerJob?.cancel()
                        timerItemId = currentItem.id
                        contentStartTime = System.currentTimeMillis()
                        timerJob = scope.launch {
                            delay(ms)
                            next()
                        }
                        Timber.d("Started timer in play() for non-video: ${dur}s for ${currentItem.title}")
                        startPreTrigger(ms)
                    }
                }
            } else if (_state.value !is PlaybackState.Ready) {
                // Playback is deferred until the player reports ready; the flag marks that a start
                // is owed.
                waitingForReady = true
                Timber.d("Video not ready yet, waiting for STATE_READY before playing")
            } else {
                withContext(Dispatchers.Main + NonCancellable) {
                    player?.play()
                }
                waitingForReady = false
                Timber.d("Resumed video playback for zone ${zone.id}")
                if (currentItem != null && !currentItem.isMultiscreen && timerItemId != currentItem.id) {
                    val dur = currentItem.duration
                    if (dur != null) {
                        val ms = dur * 1000L
                        timerJob?.cancel()
                        timerItemId = currentItem.id
                        contentStartTime = System.currentTimeMillis()
                        timerJob = scope.launch {
                            delay(ms)
                            next()
                        }
                        Timber.d("Started video timer in play(): ${dur}s for ${currentItem.title}")
                        startPreTrigger(ms)
                    }
                }
            }

            Result.success(Unit)
        } catch (e: Exception) {
            Timber.e(e, "Failed to play zone ${zone.id}")
            Result.failure(e)
        }
    }

    fun preloadNextVideo(nextItem: ZoneContentItem) {
        try {
            Timber.d("Next item is video, preloading it now: ${nextItem.title}")
            val nextUrl = nextItem.url ?: ""
            val cachedFile = mediaCache.findCachedFile(nextUrl, true)
            // Cached files of 100 bytes or less are treated as invalid and the network URL is used
            // instead.
            val nextMediaItem = if (cachedFile != null && cachedFile.exists() && cachedFile.length() > 100L) {
                Timber.d("Preloading video from cache: ${nextItem.title} (${cachedFile.length()} bytes)")
                MediaItem.fromUri(cachedFile.toURI().toString())
            } else {
                if (cachedFile != null) {
                    Timber.w("Cache file invalid for preload, using network: ${nextItem.title}")
                }
                Timber.d("Preloading video from network: ${nextItem.title}")
                MediaItem.fromUri(nextUrl)
            }

            // Feeds the video into the player underneath the image, ready to play,
            // but paused on the first frame (playWhenReady = false)
            player?.setMediaItem(nextMediaItem)
            player?.prepare()
            // Preparing with playWhenReady false and seeking to 0 holds the video on its first
            // frame until play() is called.
            player?.playWhenReady = false
            player?.volume = 1f
            player?.seekTo(0L)
            outgoingPrepared = true
            Timber.d("Video loaded and paused on first frame underneath image")
        } catch (e: Exception) {
            Timber.e(e, "Failed to preload next video: ${nextItem.title}")
            // A failed preload leaves no prepared player, so the flag is cleared.
            outgoingPrepared = false
        }
    }

    /**
     * Returns the index of the next item to play, skipping items that are blocked or,
     * unless multiscreen, excluded by their schedule.
     */
    fun findNextIndex(fromIndex: Int): Int {
        // An empty list returns 0, which is not a valid index here; callers read the result
        // through getOrNull.
        if (contentItems.isEmpty()) return 0
        // Wraps past the last item, so with 3 items and fromIndex 2 the search starts at 0. At
        // most size items are checked. If every one is skipped, the loop stops back on (fromIndex
        // + 1) % size, so a valid index always comes back.
        var nextIdx = (fromIndex + 1) % contentItems.size
        var checked = 0
        while (checked < contentItems.size) {
            val nextItem = contentItems.getOrNull(nextIdx) ?: break
            if (!isBlockedByLiveOnly(nextItem) && (nextItem.isMultiscreen || !shouldSkipBySchedule(nextItem))) {
                break
            }
            checked++
            nextIdx = (nextIdx + 1) % contentItems.size
        }
        return nextIdx
    }

    // ═══════════════════════════════════════════════════════════════════════
    // SYNC ALIGNMENT
    // ═══════════════════════════════════════════════════════════════════════

    fun startLoopResync(completedItem: ZoneContentItem, loopMs: Long) {
        // The flag is only cleared after loopMs has elapsed, so every completion reported within
        // that window is dropped.
        if (loopResyncInProgress) {
            Timber.d("SYNC: Loop resync already in progress for ${completedItem.title}, skipping duplicate")
            return
        }
        loopResyncInProgress = true
        Timber.d("SYNC: Single-item multiscreen loop complete - pausing and resyncing all screens: ${completedItem.title}")

        // Keep the current item id across the stop
        val itemId = _currentItemId.value
        stopPlayback(false)
        _currentItemId.value = itemId
        // The zone stays busy for the whole resync window and is released together with the resync
        // flag.
        _busy.value = true
        currentVideoId = null

        scope.launch {
            delay(loopMs)
            loopResyncInProgress = false
            _busy.value = false
        }
    }

    /**
     * On the sync master, prepares the switch to the next playable item
     * 4 seconds before the current item ends.
     */
    fun startPreTrigger(totalDurationMs: Long) {
        // Cancelled before any check, so a stale pre-trigger never fires after a change of item,
        // even when sync is off or an early return follows.
        preloadJob?.cancel()
        val syncManager = appContainer.syncManager
        if (syncManager.enabled && syncManager.isMaster()) {
            // The switch is prepared 4000 ms before the end, so a 10 s item fires at 6000 ms.
            // Items of 4 s or less get no pre-trigger.
            val elapsed = totalDurationMs - 4000
            if (elapsed <= 0L) {
                Timber.d("SYNC: Item duration ${totalDurationMs}ms too short for pre-trigger, skipping")
                return
            }

            val nextIndex = findNextIndex(_currentIndex.value)
            val next = contentItems.getOrNull(nextIndex) ?: return

            // Determine next item duration
            val nextDurationMs = (next.duration ?: 10) * 1000L

            // Start pre-trigger to send START_TIMER for next item
            preTriggerActive = true
            preloadJob = scope.launch {
                delay(elapsed)
                sendStartTimer(nextIndex, nextDurationMs)
            }
        }
    }

    fun pauseAndScheduleStart(item: ZoneContentItem, delayMs: Long) {
        // Only one delayed start may be pending; a newer schedule replaces the older one.
        scheduledStartJob?.cancel()

        // Keep the current item id across the stop
        val itemId = _currentItemId.value
        stopPlayback(false)
        _currentItemId.value = itemId

        scheduledStartJob = scope.launch {
            delay(delayMs)
            // The Result is not checked here; play() already logs its own failures.
            play()
        }
    }
}
