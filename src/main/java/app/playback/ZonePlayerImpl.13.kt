package app.playback

import android.content.Context
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import io.brararen.domain.model.Zone
import io.brararen.domain.model.ZoneContentItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.time.Duration.Companion.seconds

class ZonePlayerImpl internal constructor(
    private val context: Context,
    private val zone: Zone,
    schedulingDeps: SchedulingDeps,
) : ZonePlayerController {
    private val contentRepository = schedulingDeps.layoutPersistence
    private val cacheManager = schedulingDeps.cacheManager
    private val proofOfPlayTracker = schedulingDeps.proofOfPlayTracker
    private val appContainer = schedulingDeps.appContainer
    private val clock = schedulingDeps.clock
    private val mediaPlayer = schedulingDeps.scheduleParser
    private val apiClientProvider = schedulingDeps.zoneStatusProvider
    private val contentRepository2 = schedulingDeps.authPersistence
    private val errorLog = schedulingDeps.errorLogger
    private val ruleEvaluator = schedulingDeps.ruleEvaluator
    private val appState = schedulingDeps.appState
    private val contentStore = schedulingDeps.contentStore
    private val codecCapabilitiesCollector = schedulingDeps.codecCapabilitiesCollector

    /**
     * All coroutines launched here run on the main thread, so the fields below are read and
     * written from one thread. Cancelling this Job stops every timer and check at once.
     */
    private val scope: CoroutineScope = CoroutineScope(Job() + Dispatchers.Main)

    private val busyState = MutableStateFlow<Boolean?>(false)
    val isLoading: StateFlow<Boolean?> = busyState

    private val progressState = MutableStateFlow<Int?>(null)
    val downloadProgress: StateFlow<Int?> = progressState

    private val playbackFlow = MutableStateFlow<PlaybackState>(PlaybackState.Idle)
    override val playbackState: StateFlow<PlaybackState> = playbackFlow

    private val contentState = MutableStateFlow<ZoneContentItem?>(null)
    override val currentContent: StateFlow<ZoneContentItem?> = contentState

    private val preloadPlayerFlow = MutableStateFlow<androidx.media3.exoplayer.ExoPlayer?>(null)
    override val _preloadPlayer: StateFlow<androidx.media3.exoplayer.ExoPlayer?> = preloadPlayerFlow

    private val resizeRequested = MutableStateFlow(false)
    override val shouldClearCacheForSync: StateFlow<Boolean> = resizeRequested

    private val currentIndex = MutableStateFlow(0)
    override val currentSpriteIndex: StateFlow<Int> = currentIndex

    private var player: ExoPlayer? = null
    private var timerJob: Job? = null
    private var contentItems: List<ZoneContentItem> = emptyList()

    @Volatile
    override var isReady: Boolean = false
        private set

    // State machine reliability tracking
    private var stateChangeTime: Long = 0L
    private var lastSwitchTime: Long = 0L
    private var playbackStatus: androidx.media3.common.Player.Listener? = null
    private var healthCheckJob: Job? = null
    private var healthCheckEnabled: Boolean = true
    private var lastPosition: Long = 0
    private var healthCheckFailureCount: Int = 0
    private var lastSyncTime: Long = 0L
    private var contentStartTime: Long? = null
    override var multiscreenPlayStarted: Boolean = false
        private set
    internal var preloadJob: Job? = null
    internal var playAtMillis: Long? = null
    private var scheduledStartJob: Job? = null
    private var fallbackPlayed: Boolean = false
    private var advertJob: Job? = null

    private var lastRetryTime: Long = 0L
    private var lastResyncAttemptTime: Long = 0L

    /**
     * Setting this to false also clears the loading flag and download progress, so the next item
     * starts without a stale value.
     */
    fun setZoneResized(resized: Boolean) {
        multiscreenPlayStarted = resized
        if (!resized) {
            // Clear loading and progress state
            busyState.value = false
            progressState.value = null
        }
    }

    override fun clearCache() {
        // The request is raised once; further calls while the flag is already true only log.
        if (!resizeRequested.value) {
            AppLogger.d("SYNC: Triggering zone resize for multiscreen content")
            resizeRequested.value = true
        } else {
            AppLogger.d("SYNC: Zone resize already triggered, skipping")
        }
    }

    fun startContentTimer(item: ZoneContentItem) {
        // A missing duration falls back to 30 seconds; for example, a duration of 45 gives 45_000
        // ms.
        val durationMs = (item.duration ?: 30) * 1000L
        // Only one advance timer may be pending, so any earlier one is cancelled before a new one
        // is armed.
        timerJob?.cancel()
        contentStartTime = System.currentTimeMillis()
        timerJob = scope.launch {
            delay(durationMs)
            // The item may have changed while waiting. A timer left over from an earlier item must
            // not skip the item now showing.
            if (contentState.value?.id == item.id) {
                playNextContent()
            }
        }
        // The pre-trigger is armed from the same duration as the advance timer.
        startPreTrigger(durationMs)
    }

    /**
     * This is the same flow as _preloadPlayer, so a write through either one is seen by both.
     */
    override val errorFlow: MutableStateFlow<androidx.media3.exoplayer.ExoPlayer?> get() = preloadPlayerFlow

    override fun signalHtmlReady() {
        AppLogger.d("HTML ready signal received, clearing outgoingPlayer")
        scope.launch {
            // NonCancellable lets the clear finish once this coroutine has started, even if the
            // scope is cancelled mid-way.
            withContext(Dispatchers.Main + NonCancellable) {
                preloadPlayerFlow.value = null
            }
        }
    }

    fun armPlayTimeout(item: ZoneContentItem) {
        // The cancel runs before the PRIMARY check, so a PRIMARY also drops any timeout armed
        // earlier.
        preloadJob?.cancel()  // Cancel any existing timeout

        // PRIMARY does not arm the play timeout
        if (appContainer.webSocketManager.isPrimary) {
            AppLogger.d("SYNC: Not arming play timeout on PRIMARY for ${item.title}")
            return
        }

        preloadJob = scope.launch {
            // Waits up to 15 seconds. A null result means no play signal arrived in that time.
            val result = appContainer.webSocketManager.waitForSyncPlay(timeout = 15.seconds)

            if (result == null) {
                AppLogger.w("SYNC: Play timeout reached, playing locally")
                // Every action returned for the timeout event is processed, in the order given.
                appContainer.webSocketManager.updateSyncState(SyncEvent.PlayTimeout).forEach { processBurrowAction(it) }
            } else {
                AppLogger.d("SYNC: Play signal received, playing synced")
                // The player seeks only when the signal carries a position. Otherwise it plays on
                // from where it is.
                result.positionMs?.let { position ->
                    player?.seekTo(position)
                }
            }
        }
    }

    fun startPlaybackHealthCheck() {
        healthCheckJob?.cancel()
        healthCheckJob = scope.launch {
            while (isActive) {
                // The delay comes first, so the first check runs 30 seconds after start, not at
                // once.
                delay(30_000)
                var p = player
                val current = contentItems.getOrNull(currentIndex.value)
                val currentState = playbackFlow.value
                val now = System.currentTimeMillis()

                // Nothing is checked in the Error or Idle states, or when the index points past
                // the content list.
                if (current != null && currentState !is PlaybackState.Error && currentState !is PlaybackState.Idle) {
                    // Check 1: Stuck in BUFFERING for too long (>15 seconds)
                    if (p?.playbackState == Player.STATE_BUFFERING) {
                        // Both buffering and ready durations are measured from the last state
                        // change, not from the start of the item.
                        val timeInBuffering = now - stateChangeTime
                        if (timeInBuffering > 15_000) {
                            val error = Exception("Player stuck in BUFFERING for ${timeInBuffering / 1000}s: ${current.title}")
                            AppLogger.e(error, "Playback health check: Stuck in buffering")
                            val customData = "Zone: ${zone.id}, Content: ${current.title}, Buffered: ${p?.bufferedPercentage}%, Time in buffering: ${timeInBuffering / 1000}s"
                            errorLog.captureError(error, "stuck_buffering", customData, true)
                        }
                    }

                    // Check 2: Video should be playing but isn't (READY but not playing for >10s)
                    val isVideo = current.mimeType?.startsWith("video/") == true
                    p = player
                    if (isVideo && p != null && p.playbackState == Player.STATE_READY && !p.isPlaying && currentState is PlaybackState.Ready) {
                        // Multiscreen content is only reported once its synced playback has started
                        val isMultiscreen = current.isMultiscreen
                        // A multiscreen item may sit in READY waiting for its synced start, so it
                        // is only reported after that start.
                        if (!isMultiscreen || multiscreenPlayStarted) {
                            val timeInReady = now - stateChangeTime
                            if (timeInReady > 10_000) {
                                val error = Exception("Player in READY but not playing for ${timeInReady / 1000}s: ${current.title}")
                                AppLogger.e(error, "Playback health check: Ready but not playing")
                                val customData = "Zone: ${zone.id}, Content: ${current.title}, playWhenReady: ${p.playWhenReady}, Time in ready: ${timeInReady / 1000}s"
                                errorLog.captureError(error, "ready_not_playing", customData, true)
                            }
                        }
                    }

                    // Check 4: No playback activity for over 60s since the last switch; downloading content is not reported
                    val timeSinceLastActivity = now - lastSwitchTime
                    p = player
                    val videoIsActive = isVideo && p != null && p.isPlaying
                    if (isVideo && timeSinceLastActivity > 60_000 && !videoIsActive && currentState !is PlaybackState.Downloading) {
                        val error = Exception("No playback activity for ${timeSinceLastActivity / 1000}s: ${current.title}")
                        AppLogger.e(error, "Playback health check: No activity detected")
                        val customData = "Zone: ${zone.id}, Content: ${current.title}, State: $currentState, isPlaying: ${p?.isPlaying}, Time since activity: ${timeSinceLastActivity / 1000}s"
                        errorLog.captureError(error, "no_playback_activity", customData, true)

                        // Recovery escalates only after 120 seconds without activity.
                        // lastRetryTime limits it to one forced recovery per 60 seconds, so later
                        // 30-second checks only report.
                        if (timeSinceLastActivity > 120_000 && now - lastRetryTime > 60_000) {
                            lastRetryTime = now
                            AppLogger.w("SYNC: No playback activity for ${timeSinceLastActivity / 1000}s - forcing player recreation to recover from silent decoder failure")
                            onPlaybackError(
                                PlaybackException(
                                    "No playback activity for ${timeSinceLastActivity / 1000}s - silent decoder failure",
                                    null,
                                    PlaybackException.ERROR_CODE_DECODING_FAILED
                                ),
                                true
                            )
                        }
                    }

                    // Check 5: Video position not advancing (stuck playback)
                    p = player
                    if (p != null && p.isPlaying && isVideo) {
                        val currentPosition = p.currentPosition
                        // The position is compared with the previous check, 30 seconds earlier.
                        // Position 0 is excluded, so a video that has not yet advanced is not
                        // reported.
                        if (currentPosition == lastPosition && currentPosition > 0) {
                            val error = Exception("Video position stuck at ${currentPosition}ms for 30s: ${current.title}")
                            AppLogger.e(error, "Playback health check: Video position not advancing")
                            val customData = "Zone: ${zone.id}, Content: ${current.title}, Position: ${currentPosition}ms, Duration: ${p.duration}ms"
                            errorLog.captureError(error, "stuck_video_position", customData, true)
                        }
                        // Stored only while playing, so the next comparison uses the last position
                        // seen during playback.
                        lastPosition = currentPosition
                    }
                }
            }
        }
        AppLogger.d("Playback health monitoring started for zone ${zone.id}")
    }

    override val layoutFlow: StateFlow<PlaybackState> = playbackFlow
}
