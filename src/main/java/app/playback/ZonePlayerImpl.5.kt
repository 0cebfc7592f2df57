package app.playback

import android.content.Context
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import app.codec.CodecCapabilitiesCollector
import app.data.ContentRepository
import app.util.AppLogger
import app.schedule.NtpSyncManager
import app.schedule.ScheduleCalculator
import app.schedule.ScheduleRuleMatcher
import app.server.time.AppContainer
import app.server.time.MultiscreenInfo
import app.settings.InternalSettingsDao
import app.websocket.MediaRepository
import app.websocket.WsApiClient
import io.brararen.domain.model.Zone
import io.brararen.domain.model.ZoneContentItem
import io.brararen.service.ErrorLogCaptureService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ZonePlayerImpl(
    private val context: Context,
    private val zone: Zone,
    private val contentRepository: ContentRepository,
    private val mediaCache: MediaCache,
    private val cacheManager: CacheManager,
    private val proofOfPlayTracker: ProofOfPlayTracker,
    private val appContainer: AppContainer,
    private val clock: NtpSyncManager,
    private val mediaPlayer: ScheduleCalculator,
    private val apiClientProvider: p3.a_2<WsApiClient>,
    private val settingsDao: InternalSettingsDao,
    private val errorLog: ErrorLogCaptureService,
    private val ruleEvaluator: ScheduleRuleMatcher,
    private val contentStore: MediaRepository,
    private val codecCapabilitiesCollector: CodecCapabilitiesCollector,
    private val scope: CoroutineScope,
    private val autoAdvance: Boolean,
    private val outgoingPlayerState: MutableStateFlow<ExoPlayer?>,
    private val activePlayerState: MutableStateFlow<Boolean>,
    private val busyState: MutableStateFlow<Boolean>,
) : ZonePlayer {

    private val contentState = MutableStateFlow<ZoneContentItem?>(null)
    /** Publicly readable flow of the currently-rendered content. */
    override val currentContent: StateFlow<ZoneContentItem?> = contentState.asStateFlow()
    private val currentItemFlow = MutableStateFlow<ZoneContentItem?>(null)
    private val currentIndex = MutableStateFlow(0)
    private val activeState = MutableStateFlow(false)
    private var timerJob: Job? = null
    private var lastHeartbeat = 0L

    /** Active content items. */
    private var contentItems: List<ZoneContentItem> = emptyList()

    /** Listeners attached to each player by [attachListener]. */
    private val cachedEntries = LinkedHashMap<ExoPlayer, Player.Listener>()

    /** True while a per-item schedule sync is active. */
    private var isLoaded: Boolean = false
    private var currentItemIndex: Int = 0
    private var currentVideoId: String? = null
    private var elapsedTime: Long = 0L
    private var positionMillis: Long = 0L
    private var advancePending: Boolean = false
    private var lastSyncTime: Long = 0L
    /** Primary ExoPlayer. */
    private var player: ExoPlayer? = null
    /** Preload player. */
    private var preloadPlayer: ExoPlayer? = null
    /** Outgoing player, released by [releaseOutgoingPlayer]. */
    private var outgoingPlayer: ExoPlayer? = null
    private var outgoingPrepared: Boolean = false
    @Volatile
    private var isStopping: Boolean = false
    private var contentStartTime: Long = 0L
    private var playbackStatus: Job? = null
    private var fallbackPlayed: Boolean = false
    private var ready = false

    override val isReady: Boolean get() = ready

    /**
     * Re-derives the schedule position and switches to the resolved index,
     * falling back to [seekToStart] when no schedule sync is active.
     */
    private suspend fun advanceSynced() {
        if (!isLoaded) {
            AppLogger.d("SCHEDULE-SYNC: No longer active, falling back to normal next()")
            seekToStart()
            return
        }

        // Re-derive the current position from the schedule start time
        val position = mediaPlayer.computePosition(lastHeartbeat, contentItems)
        // Without a derivable position, schedule sync is switched off. Later advances then take
        // the seekToStart path at the top of this method.
        if (position == null) {
            AppLogger.w("SCHEDULE-SYNC: Could not re-derive position during advance, falling back to normal next()")
            isLoaded = false
            seekToStart()
            return
        }

        val oldIndex = currentIndex.value
        val targetIndex = position.index
        val offsetMs = position.offsetMs

        // The index has not changed, so no new item is loaded. The current item just restarts at
        // the new offset with a shortened timer.
        if (targetIndex == oldIndex) {
            // Already the correct item — just restart it with the updated offset
            val item = contentItems[oldIndex]
            // Duration is in seconds and offset in milliseconds. For example, 10 s with a 3000 ms
            // offset gives 7000 ms, while a 12500 ms offset is clamped to 0. A null duration also
            // gives 0.
            val remainingMs = ((item.duration ?: 0) * 1000L - offsetMs).coerceAtLeast(0L)
            AppLogger.d("SCHEDULE-SYNC: Re-derivation landed on same item ${oldIndex}, resetting timer for ${remainingMs}ms")
            playScheduleSyncContent(item, offsetMs, remainingMs)
        } else {
            AppLogger.i("SCHEDULE-SYNC: Advancing from item $oldIndex to $targetIndex (offset=${offsetMs}ms)")
            currentIndex.value = targetIndex
            loadItemAt(targetIndex)
            // The fallback flag is reset only when a different item is loaded.
            fallbackPlayed = false

            val item = contentItems[targetIndex]
            val remainingMs = ((item.duration ?: 0) * 1000L - offsetMs).coerceAtLeast(0L)
            playScheduleSyncContent(item, offsetMs, remainingMs)
        }
    }

    private fun prepareVideo(item: ZoneContentItem) {
        // Pre-tune only on Amlogic devices
        if (!isAmlogicSoc()) return
        // Multiscreen content is never pre-tuned
        if (item.isMultiscreen) return
        // Only video MIME types get the watchdog. It is launched without being awaited, so this
        // method returns at once.
        if (item.mimeType?.startsWith("video/") == true) {
            val itemId = item.id
            scope.launch {
                fragileStallWatchdog(item, this@ZonePlayerImpl, itemId)
            }
        }
    }

    /**
     * Attaches the playback listener to the given player, once per player.
     */
    private fun attachListener(exoPlayer: ExoPlayer) {
        // Guarding on the map keeps a player from getting two listeners, which would fire every
        // callback twice. The same map lets detachListener find the exact instance to remove.
        if (exoPlayer in cachedEntries) return
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Every callback first runs through isStalePlayer and ignores the event when that
                // check reports true.
                if (isStalePlayer(exoPlayer, "isPlaying=$isPlaying")) return
                if ((!isPlaying)) return
                val finishedItem = currentItemFlow.value ?: return

                // Clear the pending video id and report the start
                if (finishedItem.mimeType?.startsWith("video/") == true && currentVideoId == finishedItem.id) {
                    currentVideoId = null
                    proofOfPlayTracker.trackContentStarted(
                        zone.id,
                        finishedItem,
                    )
                    return
                }

            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (isStalePlayer(exoPlayer, "state=$playbackState")) return
                handlePlaybackStateChange(playbackState)
            }

            override fun onPlayerError(error: PlaybackException) {
                if (isStalePlayer(exoPlayer, "error=${error.errorCodeName}")) return
                onPlaybackError(error, playingPreload = false)
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                if (isStalePlayer(exoPlayer, "videoSize=${videoSize.width}x${videoSize.height}")) return
                val caps = codecCapabilitiesCollector.getCapabilities()
                val width = videoSize.width
                val height = videoSize.height

                // Skip while the dimensions are not yet known
                if (width <= 0 || height <= 0) return

                // Check against the device's maximum supported dimensions
                val maxW = caps.maxVideoWidth
                val maxH = caps.maxVideoHeight
                if (width > maxW || height > maxH) {
                    val item = currentItemFlow.value
                    if (item != null) {
                        // Oversized multiscreen content is only logged. Skipping it on one screen
                        // would move this zone off the shared index.
                        if (item.isMultiscreen) {
                            AppLogger.w("VIDEO-CAPS: Multiscreen content '${item.title}' is ${width}x${height} but device max is ${maxW}x${maxH} — decoder may stall (not skipping to preserve sync)")
                        } else {
                            AppLogger.w("VIDEO-CAPS: Skipping '${item.title}' — ${width}x${height} exceeds device max ${maxW}x${maxH}")
                            scope.launch {
                                errorLog.log(
                                    category = ErrorCategory.CODEC,
                                    severity = ErrorSeverity.WARNING,
                                    message = "Skipped '${item.title}': ${width}x${height} exceeds device max ${maxW}x${maxH}",
                                    zoneId = zone.id,
                                )
                            }
                            // The skip runs in its own coroutine, separate from the error log, so
                            // a failure in logging does not stop the advance.
                            scope.launch { next() }
                        }
                    }
                }
            }
        }
        // The player is recorded before registration, so any later attachListener call for it
        // returns early.
        cachedEntries[exoPlayer] = listener
        exoPlayer.addListener(listener)
    }

    /**
     * Broadcasts the play command for [index] to the secondary screens over the WebSocket.
     */
    private fun broadcastMultiscreenPlay(index: Int, startTimeMs: Long, offsetMs: Long) {
        val info: MultiscreenInfo? = appContainer.webSocketManager.multiscreenSession.info.value
        // With no session info, one secondary is assumed.
        val slavesExpected = info?.slaveCount ?: 1
        scope.launch {
            try {
                // A disconnected socket is only logged, and the send is still attempted. Any
                // exception is caught so that it does not propagate out of the launched coroutine.
                if (!apiClientProvider.get().isConnected) {
                    AppLogger.e("SYNC: WebSocket not connected - secondaries will miss index $index")
                }
                apiClientProvider.get().sendContentPlay(
                    startTimeMs,
                    index,
                    slavesExpected,
                    offsetMs,
                )
            } catch (e: Exception) {
                AppLogger.e(e, "SYNC: Failed to broadcast multiscreen play for index $index")
            }
        }
    }

    /**
     * Releases [outgoingPlayer] unless it aliases the main [player], then clears it.
     */
    private fun releaseOutgoingPlayer(reason: String) {
        val op = outgoingPlayer ?: return
        // When the outgoing slot points at the same instance as the main player, releasing it
        // would tear down the player still on screen. Only the reference is dropped in that case.
        if (op === player) {
            AppLogger.d("Clearing outgoingPlayer ($reason) - aliases main player, not releasing")
        } else {
            // The listener is removed first so that cachedEntries never holds a released player.
            op.detachListener()
            op.release()
            AppLogger.d("Released outgoingPlayer ($reason)")
        }
        // Both the field and the published outgoingPlayerState are cleared in either branch, so
        // observers never see a player that was released.
        outgoingPlayer = null
        outgoingPlayerState.value = null
    }

    /**
     * Removes the listener attached by [attachListener] from this player.
     */
    private fun ExoPlayer?.detachListener() {
        // A null receiver, or a player that was never attached, is a no-op.
        if (this == null) return
        val l = cachedEntries.remove(this) ?: return
        removeListener(l)
    }

    /**
     * Re-evaluates whether this zone has content scheduled to play right now.
     */
    private fun refreshZoneActiveState() {
        val z = zone
        val schedules = z.schedules
        // Zone-level rules take precedence. When any exist, item schedules are never consulted,
        // even if every rule is inactive.
        if (schedules.isNotEmpty()) {
            // The synced clock is used once an offset is known; before that, the device clock is
            // used.
            val now = if (clock.hasOffset) clock.now else System.currentTimeMillis()
            // Rules with isActive false are skipped. If none are active, the result is false.
            val result = schedules.filter { it.isActive }.any { rule -> ruleEvaluator.isRuleActive(rule, now) }
            AppLogger.d("ZONE-REFLOW: Zone '${z.name}' (id=${z.id}) has ${z.schedules.size} zone-level schedule rules, isZoneScheduleActive=$result")
            if (activeState.value != result) {
                activeState.value = result
                AppLogger.i("ZONE-REFLOW: Zone '${z.name}' (id=${z.id}) active state changed to $result (zone-level schedule)")
            }
            return
        }
        // An empty item list always sets the zone inactive, even if it was already false.
        if (contentItems.isEmpty()) {
            activeState.value = false
            AppLogger.d("ZONE-REFLOW: Zone '${z.name}' (id=${z.id}) has no content items and no zone schedules → inactive")
            return
        }
        // Every item is evaluated before checking whether any is active
        val result = contentItems.map { isScheduledNow(it) }.any { it }
        if (activeState.value != result) {
            activeState.value = result
            AppLogger.i("ZONE-REFLOW: Zone '${z.name}' (id=${z.id}) active state changed to $result (item-level)")
        }
    }

}
