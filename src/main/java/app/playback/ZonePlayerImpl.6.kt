package app.playback

import android.content.Context
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.schedule.NtpSyncManager
import app.schedule.ScheduleCalculator
import app.schedule.ScheduleRuleMatcher
import app.server.time.MultiscreenConnectionChecker
import app.util.AppLogger
import app.zone.ZoneInfo
import io.brararen.domain.model.DeliveryMode
import io.brararen.domain.model.Zone
import io.brararen.domain.model.ZoneContentItem
import io.brararen.service.ErrorLogCaptureService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import layout.repository.PlayerSettingsRepository

class ZonePlayerImpl(
    private val context: Context,
    private val zone: Zone,
    private val zoneInfo: ZoneInfo,
    private val playerController: PlayerController,
    private val contentLoader: ZoneContentLoader,
    private val settingsRepository: PlayerSettingsRepository,
    private val offsetManager: NtpSyncManager,
    private val mediaPlayer: ScheduleCalculator,
    private val multiscreenConnectionChecker: MultiscreenConnectionChecker,
    private val qaReporter: ErrorLogCaptureService,
    private val scheduleRuleMatcher: ScheduleRuleMatcher,
    private val appState: AppState,
    private val networkMonitor: NetworkMonitor,
) : ZonePlayerController {

    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var player: ExoPlayer? = null

    private var outgoingPlayer: ExoPlayer? = null
    private var isPreparing = false
    private var currentVideoId: String? = null
    private var isLoaded = false
    private var autoAdvance = false
    private var positionMillis = 0L

    private var scheduledStartJob: Job? = null

    private var fallbackPlayed = false

    private var lastSyncTime: Long = 0L

    /** Wall-clock ms when the duration timer of the current item was started. */
    private var contentStartTime: Long? = null

    private var currentItemIndex = 0

    /**
     * Counts consecutive decoder error retry attempts.
     * Reset to 0 when the player reaches [Player.STATE_READY] while playing.
     * When this reaches 2, the player gives up and sets [PlaybackState.Error].
     */
    private var decoderRetryCount = 0
    private val isMultiscreenSynced = MutableStateFlow(false)

    /**
     * Tracks the content item ID whose duration timer is currently running.
     */
    private var timerItemId: String? = null

    /** Job of the duration timer of the current item. */
    private var timerJob: Job? = null

    /** Set when play() was requested while the video was still loading. */
    private var playRequestedWhileLoading = false

    private var lastSwitchTime = 0L
    private var lastStateChangeMs = 0L
    private var lastHeartbeat = 0L
    private var lastScheduleStartMs: Long? = null

    // ── Multiscreen Synchronization State ────────────────────────

    /** Whether the multiscreen play command has been issued (prevents double-play). */
    private var multiscreenPlayStarted = false

    private var healthCheckJob: Job? = null
    private var playAtMillis: Long? = null
    private var activeItemId: String? = null

    private var switchTimerJob: Job? = null
    private var primaryHasLooped = false

    private var lastCyclicRestartAtMs: Long = 0L

    /** Pre-trigger job for the next multiscreen item. */
    private var advertJob: Job? = null

    private val currentIndex = MutableStateFlow(0)
    private var contentItems: List<ZoneContentItem> = emptyList()

    private val _state = MutableStateFlow<PlaybackState>(PlaybackState.Idle)
    override val contentState: StateFlow<PlaybackState> = _state.asStateFlow()

    fun handlePlaybackStateChange(state: Int) {
        val current = contentItems.getOrNull(currentIndex.value)
        val now = System.currentTimeMillis()
        lastStateChangeMs = now
        AppLogger.d("handlePlaybackStateChange: state=$state, item=${current?.title}")

        // Clear the decoder-error retry counter once playback is actually running.
        if (state == Player.STATE_READY && player?.isPlaying == true) {
            // The retry counter is cleared only when READY coincides with actual playback. A READY
            // that fails again straight away does not refund the retry budget.
            lastSwitchTime = now
            if (decoderRetryCount > 0) {
                AppLogger.d("Decoder error retry count reset to 0 (playback active for ${current?.title})")
                decoderRetryCount = 0
            }
        }

        when (state) {
            Player.STATE_BUFFERING -> {
                // While isPreparing is set, buffering is reported as Ready and no buffering
                // monitor is started.
                if (!isPreparing) {
                    _state.value = PlaybackState.Buffering(
                        contentId = current?.id ?: "",
                        percentage = player?.bufferedPercentage ?: 0
                    )
                    AppLogger.d("Video buffering: ${current?.title}")
                    // Monitor for excessive buffering (5+ seconds)
                    coroutineScope.launch {
                        // After 5 s the report depends only on isPreparing still being false. The
                        // monitor is not cancelled by a later state change.
                        try {
                            delay(5000)
                            val stillLoading = !isPreparing
                            if (stillLoading) {
                                qaReporter.reportNonLethalError(
                                    screenName = "ContentDisplayHTML",
                                    errorCategory = QaErrorCategory.CONTENT_BUFFERING,
                                    errorId = "buffering_timeout",
                                    errorMessage = "Video buffering for 5+ seconds",
                                    contentId = current?.id,
                                    contentName = current?.title,
                                    playlistId = zone.id
                                )
                            }
                        } catch (e: Exception) {
                            AppLogger.d("Buffering monitor error: ${e.message}")
                        }
                    }
                } else {
                    _state.value = PlaybackState.Ready(contentId = current?.id ?: "")
                    AppLogger.d("Cached video buffering - forcing Ready state: ${current?.title}")
                }
            }
            Player.STATE_READY -> {
                _state.value = PlaybackState.Ready(contentId = current?.id ?: "")

                // Releases the outgoing ExoPlayer as soon as the new video is STATE_READY.
                if (outgoingPlayer != null && current?.mimeType?.startsWith("video/") == true) {
                    releaseOutgoingPlayer("new video reached STATE_READY: ${current.title}")
                }

                val currentPlayer = player
                if (currentPlayer != null) {
                    val buffered = currentPlayer.bufferedPercentage
                    val bufferedPos = currentPlayer.bufferedPosition
                    AppLogger.i("Video ready: ${current?.title}, buffered=$buffered%, bufferedPos=${bufferedPos}ms, position=${currentPlayer.currentPosition}ms")
                    AppLogger.i("Video ready details - duration=${currentPlayer.duration}, playbackState=${currentPlayer.playbackState}, isPlaying=${currentPlayer.isPlaying}, playWhenReady=${currentPlayer.playWhenReady}")
                }

                if (current?.isMultiscreen == true) {
                    isMultiscreenSynced.value = true

                    // Once the play command has been issued, later READY events (rebuffering, for
                    // example) must not pause or re-broadcast.
                    if (!multiscreenPlayStarted) {
                        // Hold the video at position 0, paused until the play command.
                        val synchronizedContent: ZoneContentItem = current

                        // Multiscreen video is parked at position 0 and paused, so every screen
                        // starts from the same frame when the shared play command arrives.
                        currentPlayer?.let { vp ->
                            // Skip seekTo(0) when already at 0
                            if (vp.currentPosition > 0L) {
                                vp.seekTo(0L)
                                AppLogger.d("SYNC: Reset video to position 0 before MULTISCREEN_READY")
                            }
                            vp.pause()
                            AppLogger.i("SYNC: Video ready for MULTISCREEN_READY - position=${vp.currentPosition}ms, paused until play command")
                        }

                        if (settingsRepository.settings.isPrimary) {
                            // PRIMARY — schedule a cold-start unless a start is already registered
                            // for this item or a scheduled start is still pending.
                            val preTriggeredRegisteredByNextInternal =
                                activeItemId == synchronizedContent.id
                            val coldStartOwnedByNextInternal = scheduledStartJob?.isActive == true
                            if (!preTriggeredRegisteredByNextInternal && !coldStartOwnedByNextInternal) {
                                // Play time is 4 s ahead of the current time to leave secondaries
                                // room to receive the command. Example: now=1_000_000 gives
                                // playAt=1_004_000.
                                val countdownMs = 4_000L
                                val primaryCurrentTime = currentTimeMs()
                                val newPlayAt = primaryCurrentTime + countdownMs
                                playAtMillis = newPlayAt
                                activeItemId = synchronizedContent.id
                                AppLogger.w("SYNC: PRIMARY cold-start for ${synchronizedContent.title} on STATE_READY - playAt=$newPlayAt")

                                // Expected duration defaults to 10 s when the item has none.
                                // Example: duration 15 gives 15_000 ms.
                                broadcastMultiscreenPlay(
                                    index = currentIndex.value,
                                    expectedDurationMs = (synchronizedContent.duration ?: 10) * 1000L,
                                    playAtMs = newPlayAt
                                )
                                startSwitchTimer(synchronizedContent, newPlayAt)
                            } else if (preTriggeredRegisteredByNextInternal) {
                                AppLogger.d("SYNC: PRIMARY STATE_READY during pre-trigger swap \u2014 cold-start skipped, nextInternal will schedule start with pre-trigger playAt")
                            }
                        } else {
                            AppLogger.w("SYNC: SECONDARY ready - waiting for multiscreen play command")
                            // A secondary never starts on its own here. It waits for the play
                            // command, with a timeout armed in case the command never comes.
                            armPlayTimeout(synchronizedContent)
                        }
                    } else {
                        AppLogger.d("SYNC: Multiscreen play already started, skipping in handlePlaybackStateChange")
                    }
                }

                // Cancel any previous timer before starting a new one
                if (current != null && !current.isMultiscreen && current.duration != null) {
                    // The timer runs only for non-multiscreen items with a known duration. It
                    // normally equals that duration, but it is stretched to land on the next
                    // item's scheduled start when that start falls less than 3 s after this item
                    // would end.
                    val contentDurationSec = current.duration.toInt()
                    val contentDurationMs = contentDurationSec * 1000L
                    var durationMs = contentDurationMs
                    // Wraps to the first item after the last. Example: with 3 items and current at
                    // index 2, nextIndex is 0. indexOf returns the first equal item, which can
                    // differ from currentIndex when equal items repeat. The list is non-empty here
                    // because current was read from it.
                    val nextIndex = (contentItems.indexOf(current) + 1) % contentItems.size
                    val nextItem = contentItems.getOrNull(nextIndex)
                    if (nextItem != null && !nextItem.scheduledTimes.isNullOrEmpty()) {
                        // Uses the NTP-synchronized clock when an offset is known, so the
                        // comparison is against server-side schedule times.
                        val synchronizedReadyTime = if (offsetManager.hasOffset) offsetManager.getNowMs() else System.currentTimeMillis()
                        // Takes the first entry in list order whose start is still ahead of the
                        // synchronized clock, not necessarily the earliest one.
                        val nextScheduledMs = nextItem.scheduledTimes.firstOrNull { it.scheduledStartUnixMs > synchronizedReadyTime }?.scheduledStartUnixMs
                        if (nextScheduledMs != null) {
                            // Gap between the next scheduled start and this item's natural end.
                            // Example: now=100_000, duration 10 s, next start 111_500 gives 1_500,
                            // so the timer becomes 11_500 ms. A gap of 0 or less, or 3000 ms or
                            // more, leaves the base duration unchanged.
                            val remainingUntilNextStart = nextScheduledMs - (synchronizedReadyTime + contentDurationMs)
                            if (remainingUntilNextStart > 0L && remainingUntilNextStart < 3000L) {
                                durationMs += remainingUntilNextStart
                                AppLogger.d("Regular video aligned with server schedule: ${durationMs}ms (base: $contentDurationMs, server offset: ${remainingUntilNextStart}ms)")
                            } else {
                                AppLogger.d("Regular video using base duration - server schedule too far: ${remainingUntilNextStart}ms")
                            }
                        } else {
                            AppLogger.d("No future scheduled time found for next content")
                        }
                    }
                    AppLogger.d("Regular video timer duration for ${current.title}: ${durationMs}ms (base: $contentDurationMs)")
                    timerJob?.cancel()
                    timerItemId = current.id
                    contentStartTime = System.currentTimeMillis()
                    timerJob = coroutineScope.launch {
                        delay(durationMs)
                        AppLogger.d("Regular content timer fired for ${current.title} after ${contentDurationSec}s, triggering advance")
                        seekToStart()
                    }
                    AppLogger.d("Started video timer: ${durationMs}ms for ${current.title}")
                }

                // Start playback if play() was requested while the video was loading
                if (playRequestedWhileLoading && currentPlayer != null && !currentPlayer.playWhenReady) {
                    AppLogger.d("Video ready and play() was called while loading, starting playback now")
                    player?.play()
                    playRequestedWhileLoading = false
                }
            }
            Player.STATE_ENDED -> {
                _state.value = PlaybackState.Completed(contentId = current?.id ?: "")
                if (current?.isMultiscreen == true && current.mimeType?.startsWith("video/") == true) {
                    // With a single item there is no next item to advance to. An early end cancels
                    // the running timer and restarts the loop in sync instead.
                    if (contentItems.size == 1) {
                        // Single-item video ended before its timer: restart the loop.
                        AppLogger.w("SYNC: Single-item multiscreen video reached STATE_ENDED before timer - resyncing loop: ${current.title}")
                        timerJob?.cancel()
                        timerItemId = null
                        contentStartTime = null

                        val synchronizedSingleItem = current
                        startLoopResync(synchronizedSingleItem, (synchronizedSingleItem.duration ?: 10) * 1000L)
                    } else {
                        // Multi-item playlist: the video ended while its timer is still running.
                        val timerActive = timerJob?.isActive == true
                        // The timer is cancelled before advancing so that it cannot fire a second
                        // advance for the same item.
                        if (timerActive) {
                            val activePlayerId = activeItemId
                            // Another item is already active and its pre-trigger job is running.
                            // Advancing here too would skip an item, so only the timer is
                            // cancelled.
                            if (activePlayerId != null && activePlayerId != current.id && advertJob?.isActive == true) {
                                // The pre-trigger for the next item is already running; leave the advance to it.
                                AppLogger.w("SYNC: Multiscreen video ended before timer fired but pre-trigger already fired - letting pre-trigger handle advance: ${current.title}")
                                timerJob?.cancel()
                                timerItemId = null
                                return
                            }
                            AppLogger.w("SYNC: Multiscreen video ended before timer fired - forcing advance: ${current.title}")
                            timerJob?.cancel()
                            timerItemId = null
                            coroutineScope.launch { seekToStart() }
                        } else {
                            AppLogger.d("Multiscreen video ended - timer already handled or not running")
                        }
                    }
                } else if (current?.isMultiscreen == true) {
                    // Non-video multiscreen item: the timer handles advancement.
                    AppLogger.d("Multiscreen non-video item reached STATE_ENDED - ignoring (timer handles advancement): ${current.title}" )
                } else {
                    AppLogger.d("Video ended - timer will handle advancement")
                }
            }
            Player.STATE_IDLE -> {
                _state.value = PlaybackState.Idle
                // Detect unexpected IDLE state - player dropped to IDLE without an Error event
                val currentContent = contentItems.getOrNull(currentIndex.value)
                if (currentContent != null && _state.value !is PlaybackState.Error) {
                    val errorMsg = "Player unexpectedly went to IDLE state: ${currentContent.title}"
                    val exception = Exception(errorMsg)
                    AppLogger.e(exception, "Unexpected IDLE state detected")
                    coroutineScope.launch {
                        qaReporter.reportLethalError(
                            screenName = "ContentDisplayHTML",
                            errorCategory = QaErrorCategory.PLAYER_CRASH,
                            errorId = "player_idle_unexpected",
                            exception = exception,
                            contentId = currentContent.id,
                            contentName = currentContent.title,
                            playlistId = zone.id
                        )
                    }
                }
            }
        }
    }

    fun onPlaybackError(error: PlaybackException, isWatchdogRecovery: Boolean) {
        AppLogger.e(error, "Playback error in zone ${zone.id}")
        val currentContent = contentItems.getOrNull(currentIndex.value)

        // A watchdog recovery resets an exhausted retry counter.
        if (isWatchdogRecovery && decoderRetryCount >= 2) {
            // A watchdog recovery gets a fresh budget even after the cap was hit, so it is never
            // blocked by earlier failures.
            AppLogger.w("Watchdog recovery bypassing retry cap (was $decoderRetryCount/2) for zone ${zone.id}")
            decoderRetryCount = 0
        }

        // At most two recoveries per run of errors. Errors 1 and 2 trigger a decoder fallback; a
        // third, without a watchdog recovery, sets the Error state.
        if (decoderRetryCount < 2) {
            decoderRetryCount++
            AppLogger.w("Attempting decoder error recovery (attempt $decoderRetryCount/2) for zone ${zone.id}, content: ${currentContent?.title}")
            coroutineScope.launch {
                playerController.recoverWithDecoderFallback(error.message, currentContent)
            }
        } else {
            AppLogger.e("Max decoder error retries reached for zone ${zone.id}, giving up")
            _state.value = PlaybackState.Error(
                error = LoaderError.DecoderError(error.message ?: "Playback error"),
                contentId = currentContent?.id
            )
        }
        // Every playback error is reported, whether it was retried or ended in Error.
        coroutineScope.launch {
            qaReporter.reportNonLethalError(
                screenName = "ContentDisplayHTML",
                errorCategory = QaErrorCategory.PLAYER_CRASH,
                errorId = "playback_error",
                errorMessage = error.message ?: "Playback error",
                contentId = currentContent?.id,
                contentName = currentContent?.title,
                playlistId = zone.id,
                exception = error
            )
        }
    }

    /**
     * Handle schedule-sync mode: computes the schedule position for the given server time,
     * jumps to that content item and plays it at the computed offset.
     *
     * @return true if playback was started at the computed position; false to fall back to normal playback
     */
    suspend fun handleScheduleSyncPlayback(syncServerTime: Long): Boolean {
        // With no items, no schedule position can be computed, so the caller falls back to normal
        // playback.
        if (contentItems.isEmpty()) {
            AppLogger.w("SCHEDULE-SYNC: No content items, falling back to normal playback")
            return false
        }

        val position = mediaPlayer.computePosition(
            serverTimeMs = syncServerTime,
            items = contentItems
        )

        // isLoaded is cleared so that normal playback loads content from scratch.
        if (position == null) {
            AppLogger.w("SCHEDULE-SYNC: Could not compute schedule position, falling back to normal playback")
            isLoaded = false
            return false
        }

        val targetItemIndex = position.index
        val durationOffset = position.offsetMs
        // Relies on computePosition returning an index within contentItems.
        val nextItem = contentItems[targetItemIndex]
        // A missing duration counts as 0. Remaining time is clamped at 0. Example: a 30 s item at
        // offset 12_000 leaves 18_000 ms; at offset 35_000 it leaves 0.
        val duration = (nextItem.duration ?: 0) * 1000L
        val remainingMs = (duration - durationOffset).coerceAtLeast(0L)

        AppLogger.i("SCHEDULE-SYNC: Jumping to item $targetItemIndex ('${nextItem.title}'), offset=${durationOffset}ms, remaining=${remainingMs}ms, totalCycle=${position.totalCycleMs}ms")

        // Move to the target item index
        if (currentIndex.value != targetItemIndex) {
            AppLogger.d("SCHEDULE-SYNC: Moving from index ${currentIndex.value} to $targetItemIndex")
            currentIndex.value = targetItemIndex
            loadItemAt(targetItemIndex)

            fallbackPlayed = false
        }

        isLoaded = true

        // Both values record the server time this schedule position was computed from.
        lastHeartbeat = syncServerTime
        lastScheduleStartMs = syncServerTime

        // Play the content at the calculated offset
        playScheduleSyncContent(nextItem, durationOffset, remainingMs)
        return true
    }

    /**
     * Returns true when the item is not due yet: it has a scheduled start still in the future,
     * or, when it has schedule rules in the schedule graph, none of them matches the current time.
     * Items with an empty rule list return false.
     */
    fun isScheduledNow(item: ZoneContentItem): Boolean {
        val graph = appState.scheduleGraph.value
        if (graph == null) {
            // Without a schedule graph, an item counts as not due while any scheduled start is
            // still in the future. Items with no scheduled times fall back to the single
            // scheduledTime.
            if (!item.scheduledTimes.isNullOrEmpty()) {
                val nowMs = if (offsetManager.hasOffset) offsetManager.getNowMs() else System.currentTimeMillis()
                return item.scheduledTimes.any { it.scheduledStartUnixMs > nowMs }
            }
            return item.scheduledTime != null && item.scheduledTime > currentTimeMs()
        }

        val itemSched = findItemSchedule(graph, item)
        if (itemSched == null) {
            if (!item.scheduledTimes.isNullOrEmpty()) {
                return item.scheduledTimes.any { it.scheduledStartUnixMs > currentTimeMs() }
            }
            return item.scheduledTime != null && item.scheduledTime > currentTimeMs()
        }
        // An item with a schedule entry but no rules always counts as due.
        if (itemSched.schedules.isEmpty()) return false

        val nowMs = currentTimeMs()
        val anyRuleActive = itemSched.schedules.isEmpty() ||
            itemSched.schedules.any { scheduleRuleMatcher.isRuleActive(it, nowMs) }
        // Inverted on purpose: true means no rule matches now, so the item is not due.
        return !anyRuleActive
    }

    /**
     * Returns true if this item should be hidden/skipped because it is LIVE_ONLY
     * and the device has no network connectivity.
     */
    fun isBlockedByLiveOnly(item: ZoneContentItem): Boolean =
        item.deliveryMode == DeliveryMode.LIVE_ONLY && !networkMonitor.isConnected.value
}
