package app.playback

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import app.codec.CodecCapabilityProbe
import app.codec.MediaPlayerFactory
import app.util.AppLogger
import app.schedule.NtpSyncManager
import app.schedule.PlaylistManager
import app.schedule.ScheduleCalculator
import app.schedule.ScheduleRuleMatcher
import app.schedule.SyncBootstrap
import app.server.time.MultiscreenConnectionChecker
import app.websocket.ScreenSyncManager
import app.websocket.WebSocketService
import app.zone.ZoneInfo
import coil.imageLoader
import coil.request.ImageRequest
import dagger.Lazy
import dagger.hilt.android.qualifiers.ApplicationContext
import io.brararen.domain.model.ContentItemType
import io.brararen.domain.model.DeliveryMode
import io.brararen.domain.model.PlaylistItemSchedule
import io.brararen.domain.model.ScheduleGraph
import io.brararen.domain.model.ScreenSyncInfo
import io.brararen.domain.model.Zone
import io.brararen.domain.model.ZoneContentItem
import io.brararen.service.ErrorLogCaptureService
import java.io.File
import javax.inject.Inject
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import layout.repository.PlayerSettingsRepository
import timber.log.Timber

/**
 * The injected Zone is fixed for the object's lifetime, and every flow below describes only that
 * zone. webSocketService is a dagger Lazy, so the service is first resolved when
 * broadcastMultiscreenPlay checks the connection or sends.
 */
internal class ZonePlayerImpl @Inject constructor(
    @ApplicationContext private val context: Context,
    override val zone: Zone,
    private val zoneRepository: ZoneInfo,
    private val videoCacheManager: VideoCacheManager,
    private val htmlPackageManager: HtmlPackageManager,
    private val proofOfPlayTracker: ProofOfPlayTracker,
    private val multiscreenContentHandler: MultiscreenConnectionChecker,
    private val ntpSyncManager: NtpSyncManager,
    private val playlistScheduler: ScheduleCalculator,
    playlistSyncMonitor: PlaylistManager,
    playlistCoordinator: SyncBootstrap,
    private val webSocketService: Lazy<WebSocketService>,
    private val playerSettingsRepository: PlayerSettingsRepository,
    private val errorLogCaptureService: ErrorLogCaptureService,
    private val scheduleEvaluator: ScheduleRuleMatcher,
    private val screenDisplaySyncService: ScreenDisplaySyncService,
    private val screenSyncManager: ScreenSyncManager,
    private val codecCapabilitiesCollector: CodecCapabilityProbe,
    private val networkConnectivityMonitor: NetworkStateMonitor
) : ZonePlayerController {
    /**
     * Coroutines launched here run on the main thread unless they switch dispatcher. ExoPlayer
     * needs this, because every player is created and driven from that thread. The scope has an
     * ordinary Job, so an exception escaping any launched body cancels the scope and all of its
     * jobs; release() cancels it on purpose.
     */
    internal val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * Set true while synchronized multiscreen content or a single-item loop resync is running. It
     * goes back to false through setZoneResized(false) or when the loop period ends, and is
     * exposed through observeBusy().
     */
    private val busyState: MutableStateFlow<Boolean> = MutableStateFlow(false)
    /**
     * Exposed as eventFlow. playMultiscreenContent writes the started item id here and
     * setZoneResized(false) sets it to null, which is why callers that only want to reset the
     * started flag save and restore this value around that call.
     */
    private val progressState: MutableStateFlow<String?> = MutableStateFlow(null)
    /**
     * Exposed as refreshFlow. It is bumped each time a web page is loaded, and 30 s after a web
     * page that could not be skipped, so observers reload the page view.
     */
    private val loadCount: MutableStateFlow<Int> = MutableStateFlow(0)
    /**
     * The single source of the zone's playback state. The state, layoutFlow and isPlaying flows
     * are all derived from it, and many guards in this class read it, for example play() only
     * starts a video when it is Ready.
     */
    private val contentState: MutableStateFlow<PlaybackState> = MutableStateFlow(PlaybackState.Idle)
    /**
     * Holds the item really shown, which for an HTML package is the copy carrying localHtmlPath.
     * Timers and watchdogs compare its id with the item they were started for, so they do nothing
     * once the zone has moved on.
     */
    private val currentItemFlow: MutableStateFlow<ZoneContentItem?> = MutableStateFlow(null)
    /**
     * Refreshed at the end of every loadItemAt with the item at currentIndex + 1 (wrapping), and
     * published as contentFlow.
     */
    private val nextItemState: MutableStateFlow<ZoneContentItem?> = MutableStateFlow(null)
    private val loadingState: MutableStateFlow<Boolean> = MutableStateFlow(false)
    /**
     * Set true when a multiscreen item is loaded and waiting for its synchronized start, and
     * cleared when playMultiscreenContent or decoder recovery takes over. multiscreenPlayTimeout
     * and startWebPageTimerAfterLoad act only while it is true.
     */
    private val errorState: MutableStateFlow<Boolean> = MutableStateFlow(false)
    /**
     * Set once by clearCache() and published as shouldClearCacheForSync; nothing in this class
     * sets it back to false.
     */
    private val resizeRequested: MutableStateFlow<Boolean> = MutableStateFlow(false)
    /**
     * Index into contentItems of the item being played. Most writers also call saveIndex, so a
     * process restart can resume from it, and it is published as currentSpriteIndex.
     */
    private val currentIndex: MutableStateFlow<Int> = MutableStateFlow(0)

    init {
        // A state flow that is created but never kept
        MutableStateFlow<Any?>(null)
    }

    /**
     * Whether the zone has anything due right now. It starts true, is recomputed by
     * refreshZoneActiveState, and is read through statusFlow and isActive().
     */
    private val activeState: MutableStateFlow<Boolean> = MutableStateFlow(true)

    /**
     * Holds the job that skips an offline live-only web page or waits for the network to come
     * back. pause() and the next web-page load cancel it.
     */
    private var activeHandle: Job? = null
    /**
     * The player whose output is shown. recreatePlayer, decoderRecoveryTask and the preload swap
     * in loadMediaItem replace it, and each of them keeps activePlayerState in step.
     */
    private var player: ExoPlayer? = null
    private var playbackStatus: Job? = null
    /**
     * Receives the disableAudio setting read in init and is passed as muted to every player
     * created later. Until the settings load it is true, so any player made before that is muted.
     */
    private var ready: Boolean = true
    /**
     * Stores the playlist position under "zone_<zone id>_index", so startPlaylist can resume at
     * the same item after a process restart.
     */
    private val playlistPrefs: SharedPreferences = context.getSharedPreferences("playlist_state", Context.MODE_PRIVATE)
    /**
     * Published as playerStateFlow. It mirrors outgoingPlayer, the previous video kept on screen
     * during a video-to-web change.
     */
    private val outgoingPlayerState: MutableStateFlow<ExoPlayer?> = MutableStateFlow(null)
    /**
     * Published as activePlayerFlow. Code that swaps or releases the player sets this to null or
     * to the new instance at the same time, so views never bind a released player.
     */
    private val activePlayerState: MutableStateFlow<ExoPlayer?> = MutableStateFlow(null)
    /**
     * Published through errorFlow. It mirrors preloadPlayer, although the fragile single-view path
     * in preloadNextItem assigns a new player without updating it.
     */
    private val preloadPlayerState: MutableStateFlow<ExoPlayer?> = MutableStateFlow(null)
    /**
     * The one-second scheduled-item monitor loop; startScheduledItemMonitor cancels the old loop
     * before starting a new one.
     */
    private var monitorJob: Job? = null
    /**
     * Second player that is prepared paused, muted and at 0 with the next video. It stays null on
     * devices with one decoder, on isAllwinnerSoc() devices and on low-RAM devices, and
     * onMemoryPressure or HTML loading can release it.
     */
    internal var preloadPlayer: ExoPlayer? = null
    /**
     * Used together with isMultiscreenSynced: nextInternal treats an HTML item at this index as
     * already preloaded and resets the value to -1 once it has used it.
     */
    internal var currentItemIndex: Int = -1
    /**
     * The 30-second playback health loop started by startPlaybackHealthCheck.
     */
    private var healthCheckJob: Job? = null
    /**
     * Holds the pre-trigger job launched by startPreTrigger. The duration timers and the
     * STATE_ENDED handler check whether it is still active before they advance themselves.
     */
    private var advertJob: Job? = null
    /**
     * Pending local start of a multiscreen item on the primary, from startSwitchTimer or
     * pauseAndScheduleStart. While it is active, the STATE_READY and HTML paths do not schedule a
     * second start.
     */
    private var scheduledStartJob: Job? = null
    /**
     * Holds the secondary's play-timeout job armed by armPlayTimeout; advances and playAtIndex
     * cancel it.
     */
    private var preloadJob: Job? = null
    /**
     * Re-entry guard for nextInternal, also set by the monitor while it jumps or converges. play()
     * clears it as well.
     */
    private var advancing: Boolean = false

    /**
     * The zone's items as currently known. downloadZoneContent and htmlPackageItemLoader swap in
     * copies that point to local HTML files, and release() empties the list.
     */
    private var contentItems: List<ZoneContentItem> = emptyList()
    private val items: List<ZoneContentItem>
        get() = contentItems

    private var healthCheckEnabled: Boolean = isAmlogicSoc()
    /**
     * True once playScreenSyncContent has started the current item, so a second play command or
     * fallback is ignored. Advances and schedule jumps reset it.
     */
    internal var fallbackPlayed: Boolean = false
    /**
     * The previous video player, kept visible while an HTML or web item loads. It can be the same
     * instance as player, which is why releaseOutgoingPlayer and release() compare identities
     * before releasing.
     */
    private var outgoingPlayer: ExoPlayer? = null
    private var initialized: Boolean = false
    /**
     * The single pending advance timer; every path that starts a timer cancels the previous one,
     * so at most one next() is scheduled by it.
     */
    internal var timerJob: Job? = null
    /**
     * Id of the item timerJob belongs to. play() and the STATE_READY handler skip starting a timer
     * when it already matches the current item, so a resume does not restart the countdown.
     */
    internal var timerItemId: String? = null
    private var elapsedTime: Long = 0
    internal var isMultiscreenSynced: Boolean = false
    /**
     * True once the synchronized start of the current multiscreen item has run; only
     * setZoneResized writes it. It is volatile because the IO preload coroutine can also run while
     * it changes.
     */
    @Volatile
    private var multiscreenPlayStarted: Boolean = false
    /**
     * Synchronized start time, in synced-clock milliseconds, broadcast or received for a
     * multiscreen item. A value less than 5 s old is reused instead of broadcasting a new one.
     */
    internal var playAtMillis: Long? = null
    /**
     * Id of the last item fragileStallWatchdog re-primed, so the stall recovery runs at most once
     * per item.
     */
    private var contentKey: String? = null
    /**
     * Ids of items that were skipped before being shown. nextInternal removes an id when leaving
     * the item and suppresses its COMPLETED proof-of-play report.
     */
    private val failedContentIds: MutableSet<String> = mutableSetOf()
    /**
     * Number of decoder recoveries tried since playback last ran; onPlaybackError gives up after 2
     * unless a watchdog recovery resets it.
     */
    private var decoderRetryCount: Int = 0
    /**
     * Ids whose skip has already been reported since they were last loaded. trackProofOfPlay uses
     * the result of add() as a once-only check, and loadWebPageItem removes the id again.
     */
    private val pendingIds: MutableSet<String> = mutableSetOf()
    /**
     * True while schedule-sync playback owns the playlist; every nextInternal clears it, and
     * handleScheduleSyncPlayback sets it again.
     */
    private var isLoaded: Boolean = false
    /**
     * Maps each player to the listener attached to it, so one listener is attached per player and
     * detachListener can remove exactly that listener.
     */
    private val cachedEntries: MutableMap<ExoPlayer, Player.Listener> = mutableMapOf()
    /**
     * Indices of items the monitor last saw as not yet due. Seeing one of them become due is what
     * makes the monitor jump to it.
     */
    private val activeItemIds: MutableSet<Int> = mutableSetOf()
    private var positionMillis: Long = 0
    /**
     * True when the current video was loaded from a valid cache file or was already prepared. A
     * BUFFERING event is then shown as Ready instead of Buffering.
     */
    private var isPreparing: Boolean = false
    /**
     * True while preloadPlayer holds the next video prepared; the swap in loadMediaItem uses it
     * and then clears it.
     */
    internal var hasPreload: Boolean = false
    /**
     * Item for which a multiscreen start time is registered. Cold-start and fallback paths skip
     * scheduling when it already names the item being loaded.
     */
    internal var activeItemId: String? = null
    @Volatile
    internal var isStopping: Boolean = false
    private var advancePending: Boolean = false
    /**
     * Set by performScreenSyncAdvance and consumed by maybeHandleScreenSync, which then skips the
     * play-ready handshake for the item being advanced to.
     */
    internal var advanceRequested: Boolean = false
    /**
     * Position seen by the previous health-check pass; an equal, non-zero position 30 s later is
     * reported as stuck.
     */
    private var lastPositionMs: Long = 0
    internal var contentStartTime: Long? = null
    private var outgoingPrepared: Boolean = false

    /**
     * Last schedule anchor seen by the monitor; a different anchor arriving in schedule mode makes
     * the monitor converge at once.
     */
    private var lastScheduleStartMs: Long? = null
    private var healthCheckCompleted: Boolean = false
    internal var lastSyncTime: Long = 0
    private var currentContentId: String? = null
    /**
     * Time of the last successful start or switch; the health loop measures "no playback activity"
     * from it.
     */
    private var lastSwitchTime: Long = 0

    /**
     * Anchor last handed to handleScheduleSyncPlayback; advanceSynced recomputes the schedule
     * position from it.
     */
    private var lastHeartbeat: Long = 0

    /**
     * Video whose proof-of-play start is still pending. onIsPlayingChanged reports the start on
     * the first isPlaying=true and clears it, so a video is counted only once frames really play.
     */
    private var currentVideoId: String? = null
    /** Set when play() was requested while the video was still loading. */
    private var playCalledWhileLoading = false
    /**
     * Time of the last player state change; the health loop uses it to measure how long BUFFERING
     * or READY has lasted.
     */
    private var stateChangeTime: Long = 0L
    val autoAdvance: Boolean = true
    private var switchTimerJob: Job? = null
    private var primaryHasLooped = false
    private var lastCyclicRestartAtMs: Long = 0L
    private var contentEnded = false
    private val delayCappingEnabled = true
    /**
     * Volume value returned by getVolumeFlow(); nothing in this class changes it from 1f.
     */
    private val playerState = MutableStateFlow(1f)
    /**
     * Item id that stopPlayback(false) clears; callers that stop only for a moment save and
     * restore it.
     */
    private val _currentItemId = MutableStateFlow<String?>(null)
    private val currentItemId: StateFlow<String?> = _currentItemId.asStateFlow()
    private val _playerError = MutableStateFlow<String?>(null)
    /**
     * Guard that lets only one single-item loop resync run per loop period.
     */
    private var loopResyncInProgress = false
    @Volatile
    private var loadContentInFlight = false
    private var currentContentKey: String? = null
    private var fadeOutJob: Job? = null
    private var isFadingOut = false
    private var lowRamCheckedAt = 0L
    /**
     * Number of consecutive health-check failures; it is not read by the code shown here.
     */
    private var healthCheckFailureCount: Int = 0
    /**
     * Time of the last forced recreation by the health loop, which spaces recreations at least 60
     * s apart.
     */
    private var lastRetryTime: Long = 0L
    private var lastResyncAttemptTime: Long = 0L
    /**
     * Start time used by startProgressUpdates to compute the elapsed position it publishes.
     */
    private var lastProgressTime = 0L
    private var progressJob: Job? = null

    /** True when only one ExoPlayer is kept alive; the old player is released after a swap */
    private val fragileSingleView: Boolean = isAllwinnerSoc() && isLowRamDevice()

    /** Set after the old player was released in single-view mode */
    private var playerReleased = false

    // Decoder health check of the synced video start
    private var decoderHealthJob: Job? = null
    /**
     * Player position when the last decoder health check was armed; the check passes only if the
     * position has moved past it.
     */
    private var decoderHealthStartPosition: Long = 0L
    /**
     * Time of the last decoder-stuck recovery; another one within 30 s is only logged.
     */
    private var lastDecoderRecoveryTime: Long = 0L
    // Set while a secondary video preload is wanted for the next multiscreen item
    private var secondaryPreloadRequested: Boolean = false
    // Delayed reload of a web page that could not be skipped
    private var webPageRetryJob: Job? = null
    // Screen-sync start registered for the current item
    private var screenSyncScheduledStart: Long? = null
    private var screenSyncScheduledItem: ZoneContentItem? = null
    private var screenSyncPlayReceived: Boolean = false

    /**
     * Creates the players once the first player settings arrive. Because this runs in a launched
     * coroutine, player is null until settingsFlow emits, and every player?. call made before then
     * does nothing.
     */
    init {
        scope.launch {
            val PlayerSettings = playerSettingsRepository.settingsFlow.first()
            val disableAudio = PlayerSettings.disableAudio
            ready = disableAudio

            // At construction outgoingPlayer and preloadPlayer are still null, so this release
            // step only matters if the block runs on an object that already holds players.
            releaseOutgoingPlayer("player re-initialization")
            val previousPreload = preloadPlayer
            if (previousPreload != null) {
                AppLogger.d("initializePlayer: releasing previous preload player")
                detachListener(previousPreload)
                previousPreload.release()
            }
            preloadPlayer = null
            preloadPlayerState.value = null

            // The capability probe decides both how the player is built and whether a second,
            // preload player fits alongside it.
            val caps = codecCapabilitiesCollector.getCapabilities()
            val primaryPlayer = MediaPlayerFactory.createPlayer(
                context = context,
                muted = disableAudio,
                capabilities = caps,
            )
            // The listener is attached before the player becomes current, so isStalePlayer accepts
            // its first callbacks.
            attachListener(primaryPlayer)
            player = primaryPlayer
            activePlayerState.value = primaryPlayer

            val decoderLimit = caps.maxConcurrentDecoders
            val isAllwinner = isAllwinnerSoc()
            val isLowRam = isLowRamDevice()

            // Example: maxConcurrentDecoders = 2 on a device that is neither an isAllwinnerSoc()
            // device nor low on RAM gives a preload player; maxConcurrentDecoders = 1, or any
            // low-RAM device, runs with the main player only.
            val shouldCreatePreload = decoderLimit > 1 && !isAllwinner && !isLowRam

            if (shouldCreatePreload) {
                val preload = MediaPlayerFactory.createPlayer(
                    context = context,
                    muted = disableAudio,
                    capabilities = caps,
                )
                // No listener is attached to the preload player here; loadMediaItem attaches one
                // when it becomes the active player, so its events before the swap are not
                // handled.
                preloadPlayer = preload
                preloadPlayerState.value = preload
                AppLogger.d("Created preload player (maxConcurrentDecoders=$decoderLimit, isAllwinner=$isAllwinner, isLowRam=$isLowRam)")
            } else {
                AppLogger.d(
                    "No preload player — maxConcurrentDecoders=$decoderLimit, isAllwinner=$isAllwinner, isLowRam=$isLowRam"
                )
            }
        }
    }

    private var createdAtMs: Long = System.currentTimeMillis()

    private val busyFlow: StateFlow<Boolean> = busyState.asStateFlow()

    override val eventFlow: StateFlow<String?> = progressState.asStateFlow()

    private val playbackFlow: StateFlow<Int> = loadCount.asStateFlow()

    override val state: StateFlow<PlaybackState> = contentState.asStateFlow()

    private val currentTitleFlow: StateFlow<ZoneContentItem?> = currentItemFlow.asStateFlow()

    private val nextItemFlow: StateFlow<ZoneContentItem?> = nextItemState.asStateFlow()

    private val activeFlow: StateFlow<Boolean> = activeState.asStateFlow()

    override val playerStateFlow: MutableStateFlow<ExoPlayer?> = outgoingPlayerState

    override val activePlayerFlow: MutableStateFlow<ExoPlayer?> = activePlayerState

    private val preloadPlayerFlow: MutableStateFlow<ExoPlayer?> = preloadPlayerState


    /**
     * Compares by identity with the current and preload players. A callback from any other
     * instance, such as a player released during recovery or swapped out, is logged and dropped,
     * so it cannot change the state of the item now playing.
     */
    private fun isStalePlayer(player: ExoPlayer, eventName: String): Boolean {
        val current = this.player
        val preload = preloadPlayer
        if (player === current || player === preload) return false
        AppLogger.d("STALE-CALLBACK: ignoring $eventName from old player ${System.identityHashCode(player)} (current=${System.identityHashCode(current)}, preload=${System.identityHashCode(preload)}, item=${contentItems.getOrNull(
            currentIndex.value)?.title})")
        return true
    }

    /**
     * Replaces the active player with a fresh one and suspends for about 2.3 s. The flow is
     * cleared first so observers drop the old instance, and the listener is detached so its
     * release produces no callbacks. The waits and the GC request come before the new player is
     * created, so the old decoder can be freed first.
     */
    private suspend fun recreatePlayer(reason: String): ExoPlayer {
        AppLogger.d("recreateExoPlayer: releasing old player ($reason)")
        val oldPlayer = player

        activePlayerState.value = null
        detachListener(oldPlayer)
        delay(100L)
        oldPlayer?.release()
        delay(2000L)
        System.gc()
        delay(200L)

        val caps = codecCapabilitiesCollector.getCapabilities()
        // The new player uses the stored audio setting and fresh capabilities; the preload player
        // is not touched here.
        val newPlayer = MediaPlayerFactory.createPlayer(
            context = context,
            muted = ready,
            capabilities = caps,
        )
        // Attached before the player becomes current, as in init, so its callbacks pass
        // isStalePlayer.
        attachListener(newPlayer)
        player = newPlayer
        activePlayerState.value = newPlayer
        AppLogger.d("recreateExoPlayer: new player created (${newPlayer.hashCode()})")
        return newPlayer
    }

    /**
     * Looks through every playlist of the schedule graph for the zone item. A match is the same
     * content id, the same item id, or "api-content-" plus the graph content id; for example zone
     * contentId "api-content-42" matches a graph item with contentId 42. The first match that has
     * schedules wins, otherwise the first match found; null is returned and logged when nothing
     * matches.
     */
    private fun findItemScheduleInGraph(
        graph: ScheduleGraph,
        zoneItem: ZoneContentItem
    ): PlaylistItemSchedule? {
        var fallback: PlaylistItemSchedule? = null
        graph.playlists.values.forEach { playlist ->
            val match = playlist.items.firstOrNull { scheduleItem ->
                scheduleItem.contentId?.toString() == zoneItem.contentId ||
                    scheduleItem.id.toString() == zoneItem.id ||
                    "api-content-${scheduleItem.contentId}" == zoneItem.contentId
            }
            if (match != null) {
                // A match with rules ends the search at once, even if later playlists hold the
                // same item.
                if (match.schedules.isNotEmpty()) return match
                // Only the first match without rules is kept, so an earlier match takes precedence
                // over later ones that also lack rules.
                if (fallback == null) fallback = match
            }
        }
        if (fallback == null) {
            if (graph.playlists.isEmpty()) {
                AppLogger.d("ZONE-REFLOW: findItemScheduleInGraph('${zoneItem.title}') - graph has NO playlists")
            } else {
                val firstPlaylist = graph.playlists.values.first()
                val firstItem = firstPlaylist.items.firstOrNull()
                AppLogger.d(
                    "ZONE-REFLOW: findItemScheduleInGraph('${zoneItem.title}') - no match. " +
                        "Graph has ${graph.playlists.size} playlists, first playlist '${firstPlaylist.name}' has ${firstPlaylist.items.size} items. " +
                        "Sample graph item: id=${firstItem?.id}, contentId=${firstItem?.contentId}. " +
                        "Looking for contentId=${zoneItem.contentId}, id=${zoneItem.id}. " +
                        "All graph content IDs: ${graph.playlists.values.flatMap { p -> p.items.map { it.contentId } }}"
                )
            }
        }
        return fallback
    }

    /**
     * Returns true for every isAllwinnerSoc() device, otherwise when the lowercased HARDWARE,
     * BOARD or MANUFACTURER build value contains the marker string. It is evaluated on each call
     * and gates the stall watchdog in prepareVideo.
     */
    private fun isAmlogicSoc(): Boolean {
        if (isAllwinnerSoc()) return true
        val hardware = Build.HARDWARE.lowercase()
        val board = Build.BOARD.lowercase()
        val manufacturer = Build.MANUFACTURER.lowercase()
        val isAmlogic = hardware.contains("amlogic") || board.contains("amlogic") || manufacturer.contains("amlogic")
        if (isAmlogic) AppLogger.d("Amlogic SoC detected: hardware=$hardware, board=$board, manufacturer=$manufacturer")
        return isAmlogic
    }


    // Loads a secondary video into the standby preload player, muted and paused at 0.
    private suspend fun preloadSecondaryVideo(item: ZoneContentItem) {
        // The player is touched only on the main thread, the thread every player here was created
        // on.
        withContext(Dispatchers.Main) {
            try {
                val url = item.url ?: return@withContext
                val cachedFile = videoCacheManager.findCachedFile(url, true)
                // A cache file counts as usable only if it exists and holds more than 100 bytes;
                // anything smaller is streamed from the URL instead, the same rule as the other
                // preload paths.
                val mediaItem = if (cachedFile != null && cachedFile.exists() && cachedFile.length() > 100L) {
                    Timber.d("SYNC: Preloading secondary video from cache: ${item.title}")
                    MediaItem.fromUri(cachedFile.toURI().toString())
                } else {
                    Timber.d("SYNC: Preloading secondary video from network: ${item.title}")
                    MediaItem.fromUri(url)
                }
                // An existing preload player is stopped and cleared before the new item is bound,
                // so it never holds two items.
                if (preloadPlayer != null) {
                    preloadPlayer?.stop()
                    preloadPlayer?.clearMediaItems()
                    preloadPlayer?.setMediaItem(mediaItem)
                    preloadPlayer?.prepare()
                    preloadPlayer?.playWhenReady = false
                    preloadPlayer?.seekTo(0L)
                    preloadPlayer?.volume = 0f
                    hasPreload = true
                    Timber.d("SYNC: Secondary video preloaded in preloadPlayer: ${item.title}")
                } else if (!isAllwinnerSoc() && !isLowRamDevice()) {
                    val maxConcurrent = codecCapabilitiesCollector.getCapabilities().maxConcurrentDecoders
                    if (maxConcurrent > 1) {
                        Timber.w(
                            "SYNC: Secondary preloadPlayer was null on non-low-RAM device (maxConcurrent=$maxConcurrent" +
                                ") \u2014 recreating for ${item.title}"
                        )
                        // The recreated player gets no listener; it will get one if loadMediaItem
                        // swaps it in.
                        val recreated = MediaPlayerFactory.createPlayer(context, ready, codecCapabilitiesCollector.getCapabilities())
                        preloadPlayer = recreated
                        preloadPlayerState.value = recreated
                        preloadPlayer?.setMediaItem(mediaItem)
                        preloadPlayer?.prepare()
                        preloadPlayer?.playWhenReady = false
                        preloadPlayer?.seekTo(0L)
                        preloadPlayer?.volume = 0f
                        hasPreload = true
                        Timber.d("SYNC: Secondary video preloaded in recreated preloadPlayer: ${item.title}")
                    } else {
                        // Clearing both flags means callers see that no secondary preload exists,
                        // and loadMediaItem will load the video normally.
                        secondaryPreloadRequested = false
                        hasPreload = false
                        Timber.w("SYNC: Secondary preloadPlayer null and maxConcurrent=1 \u2014 cannot preload: ${item.title}")
                    }
                } else {
                    secondaryPreloadRequested = false
                    hasPreload = false
                    Timber.d(
                        "SYNC: Secondary video NOT preloaded (low-RAM/Allwinner \u2014 avoiding buffer exhaustion): ${item.title}"
                    )
                }
            } catch (e: Exception) {
                // Any failure leaves both flags false, so the item is loaded normally later rather
                // than from a half-prepared player.
                Timber.e(e, "SYNC: Failed to preload secondary video: ${item.title}")
                hasPreload = false
                secondaryPreloadRequested = false
            }
        }
    }

    // Progress callback for HTML downloads; overall progress counts already completed items.
    private fun htmlDownloadProgress(
        completed: Ref.IntRef,
        total: Int,
        title: String,
        detail: String,
    ): (Long, Long) -> Unit = { bytesDownloaded, totalBytes ->
        val fraction = if (totalBytes > 0L) bytesDownloaded.toFloat() / totalBytes else 0f
        val overall = (completed.element + fraction) / total
        contentState.value = PlaybackState.Downloading(
            overall,
            "Downloading HTML: $title (${(fraction * 100).toInt()}%)",
            detail,
        )
    }

    // Progress callback for media downloads; overall progress counts already completed items.
    private fun downloadProgress(
        completed: Ref.IntRef,
        total: Int,
        title: String,
        detail: String,
    ): (Long, Long) -> Unit = { bytesDownloaded, totalBytes ->
        val fraction = if (totalBytes > 0L) bytesDownloaded.toFloat() / totalBytes else 0f
        val overall = (completed.element + fraction) / total
        val percent = (fraction * 100).toInt()
        contentState.value = PlaybackState.Downloading(overall, "Downloading: $title ($percent%)", detail)
        Timber.v("Download progress: $title $percent% ($bytesDownloaded/$totalBytes bytes)")
    }

    /**
     * Sends all failed titles as one captured error tagged download_failure, with the zone id and
     * the total item count, instead of one error per item.
     */
    private fun reportDownloadFailures(failedItems: List<String>) {
        scope.launch {
            val error = Exception(
                "Failed to download ${failedItems.size} content item(s): ${failedItems.joinToString(", ")}"
            )
            errorLogCaptureService.captureError(
                error,
                "download_failure",
                "Zone: ${zone.id}, Failed items: ${failedItems.joinToString(", ")}, Total items: ${contentItems.size}",
                true,
            )
        }
    }

    /**
     * Sends one missing_files error listing every item whose cached file was absent, too small or
     * not extracted.
     */
    private fun reportMissingFiles(missingItems: List<String>) {
        scope.launch {
            val error = Exception(
                "Missing or incomplete cached files for ${missingItems.size} item(s): ${missingItems.joinToString(", ")}"
            )
            errorLogCaptureService.captureError(
                error,
                "missing_files",
                "Zone: ${zone.id}, Missing files: ${missingItems.joinToString(", ")}, Total items: ${contentItems.size}",
                true,
            )
        }
    }

    // Starts the primary video and schedules a decoder health check: if, after 5 s (8 s on
    // low-RAM devices), the player is not playing or its position has not advanced, the
    // decoder is treated as stuck and recovery is triggered (at most once per 30 s).
    private suspend fun startSyncedVideoPlayback(item: ZoneContentItem) {
        // The whole start runs on the main thread because it reads and drives the player.
        withContext(Dispatchers.Main) {
            player?.let { exo ->
                Timber.d(
                    "SYNC: Before play() - isPlaying=${exo.isPlaying}, playWhenReady=${exo.playWhenReady}" +
                        ", playbackState=${exo.playbackState}, position=${exo.currentPosition}ms"
                )
                // Looping is turned off so the player reaches STATE_ENDED and the end handlers
                // run.
                exo.repeatMode = Player.REPEAT_MODE_OFF
                exo.playWhenReady = true
                // Only a position past 100 ms is rewound, which saves a seek on a video that is
                // already at its start.
                if (exo.currentPosition > 100L) {
                    exo.seekTo(0L)
                    Timber.d("SYNC: Seeking to 0 since position is ${exo.currentPosition}ms")
                } else {
                    Timber.d("SYNC: Player already at position ${exo.currentPosition}ms, skipping seek")
                }
                exo.play()
                Timber.d("SYNC: Starting video playback for ${item.title}")
                Timber.d(
                    "SYNC: After play() - isPlaying=${exo.isPlaying}, playWhenReady=${exo.playWhenReady}" +
                        ", playbackState=${exo.playbackState}, position=${exo.currentPosition}ms"
                )
                lastSwitchTime = System.currentTimeMillis()
                decoderHealthStartPosition = exo.currentPosition
                Timber.d("Decoder health monitor started: initial position=${decoderHealthStartPosition}ms")
                // The previous check is cancelled, so only one decoder check is pending per start.
                decoderHealthJob?.cancel()
                decoderHealthJob = scope.launch {
                    // Example: started at 0 ms, the check runs 5 s later (8 s on low-RAM devices);
                    // a position of 4900 ms while playing passes, while 0 ms, or a paused player,
                    // counts as stuck.
                    delay(if (isLowRamDevice()) 8000L else 5000L)
                    val currentPosition = exo.currentPosition
                    val playing = exo.isPlaying
                    val startPosition = decoderHealthStartPosition
                    val positionAdvanced = currentPosition > startPosition
                    Timber.d(
                        "Decoder health check: isPlaying=$playing, positionAdvanced=$positionAdvanced" +
                            " (${startPosition}ms -> ${currentPosition}ms)"
                    )
                    if (playing && positionAdvanced) {
                        Timber.d("Decoder health check passed: position ${decoderHealthStartPosition}ms -> ${currentPosition}ms")
                    } else {
                        val now = System.currentTimeMillis()
                        val lastRecovery = lastDecoderRecoveryTime
                        // Example: a recovery 12 s ago puts this one on cooldown and it is only
                        // logged; one 31 s ago lets it go ahead and restarts the 30 s window.
                        if (now - lastRecovery < 30000L) {
                            Timber.w(
                                "Decoder stuck detected but recovery on cooldown (${(now - lastRecovery) / 1000}s since last)" +
                                    " - waiting for watchdog"
                            )
                        } else {
                            lastDecoderRecoveryTime = now
                            Timber.e(
                                "Decoder stuck detected: isPlaying=$playing, positionAdvanced=$positionAdvanced" +
                                    " (${currentPosition}ms). Triggering recovery."
                            )
                            // Passing true marks this as a watchdog recovery, which lets
                            // onPlaybackError reset a retry counter that is already used up.
                            onPlaybackError(
                                PlaybackException(
                                    "Decoder stuck - isPlaying=$playing, positionAdvanced=$positionAdvanced",
                                    null,
                                    4003,
                                ),
                                true,
                            )
                        }
                    }
                }
            }
        }
    }

    // Starts playback from the saved playlist index, skipping items that cannot play right now.
    private fun startPlaylist() {
        // Starts from the saved index and walks the playlist once, wrapping around, until it finds
        // an item that is due and not blocked. Example: 4 items, saved index 3, item 3 not due and
        // item 0 due: playback starts at 0. If no item qualifies, playback starts at index 0
        // anyway.
        scope.launch {
            // With no items, a zone that has zone-level schedules still runs the monitor, so it
            // can react when its schedule opens; without schedules this is reported as a critical
            // error.
            if (contentItems.isEmpty()) {
                refreshZoneActiveState()
                if (zone.schedules.isNotEmpty()) {
                    startScheduledItemMonitor()
                    return@launch
                }
                val error = Exception("No content items available for playback in zone ${zone.id}")
                Timber.e(error, "Critical: No content to play")
                errorLogCaptureService.captureError(
                    error,
                    "no_content",
                    "Zone: ${zone.id}, contentItems.size: ${zone.contentItems.size}",
                    true,
                )
                return@launch
            }
            Timber.i("Starting playlist with ${contentItems.size} items using timestamp-based playback")
            var savedIndex = playlistPrefs.getInt("zone_${zone.id}_index", 0)
            // Example: the playlist shrank from 6 items to 4 while index 5 was saved, so playback
            // restarts at 0.
            if (savedIndex < 0 || savedIndex >= contentItems.size) {
                savedIndex = 0
            }
            if (savedIndex > 0) {
                Timber.w("PLAYLIST-RESTORE: Resuming from saved index $savedIndex after process restart (was 0)")
            }
            var found = false
            for (offset in 0 until contentItems.size) {
                val candidate = (savedIndex + offset) % contentItems.size
                val item = contentItems[candidate]
                // isScheduledNow returns true for an item that is not due yet, so such an item is
                // passed over.
                if (isScheduledNow(item)) {
                    Timber.d("SCHEDULED-SKIP: Initial skip '${item.title}' (schedule not active)")
                } else if (isBlockedByLiveOnly(item)) {
                    Timber.w("LIVE-ONLY-SKIP: Initial skip '${item.title}' (offline)")
                    // A live-only item skipped while offline is reported once through
                    // proof-of-play.
                    trackProofOfPlay(item)
                } else {
                    savedIndex = candidate
                    found = true
                    break
                }
            }
            val startIndex = if (found) savedIndex else 0
            currentIndex.value = startIndex
            // The chosen start is saved at once, so a crash during the first item resumes at that
            // item.
            saveIndex(startIndex)
            startPlaybackHealthCheck()
            lastSwitchTime = System.currentTimeMillis()
            // playCurrentItem fails when loading left an Error state or the scheduled start
            // failed; the playlist then moves on instead of stopping.
            if (!playCurrentItem()) {
                next()
            }
            startScheduledItemMonitor()
            refreshZoneActiveState()
        }
    }

    /** Forces a video that stays in Loading for too long into Ready and starts it if play was requested meanwhile. */
    private suspend fun forceReadyIfStuckLoading(item: ZoneContentItem) {
        // The 5 s wait runs first; the item is forced to Ready only if the state is still Loading
        // and the same item is still shown.
        delay(5000L)
        if (contentState.value is PlaybackState.Loading) {
            if (currentItemFlow.value?.id == item.id) {
                AppLogger.logger.d("Video stuck in Loading state - forcing Ready: ${item.title}")
                contentState.value = PlaybackState.Ready(item.id)
                // The deferred play() request is honoured here because no STATE_READY event has
                // come to do it.
                if (playCalledWhileLoading) {
                    AppLogger.logger.w("Video was stuck in Loading with playCalledWhileLoading=true, starting playback now: ${item.title}")
                    player?.play()
                    playCalledWhileLoading = false
                }
            }
        }
    }

    /** Restarts the current video from the beginning for a screen-sync start. */
    private fun startScreenSyncVideo(item: ZoneContentItem): Unit? = player?.let { player ->
        if (player.currentPosition > 100L) {
            player.seekTo(0L)
        }
        player.playWhenReady = true
        player.play()
        AppLogger.logger.d("SCREEN-SYNC: Started video playback for ${item.title}")
    }

    /** Starts the item timer for a web page shortly after it was loaded. */
    private suspend fun startWebPageTimerAfterLoad(item: ZoneContentItem) {
        delay(1000L)
        // Acts only if the item is still waiting for its start and no synchronized play has begun
        // during the 1 s wait. It then schedules only the local start, 500 ms ahead, through
        // startSwitchTimer; no broadcast is sent from here.
        if (errorState.value && !multiscreenPlayStarted) {
            val startTimeMillis = currentTimeMs() + 500L
            startSwitchTimer(item, startTimeMillis)
        }
    }

    /** Advances to the next item once the screen-sync duration has passed. */
    private suspend fun advanceAfterScreenSyncDuration(durationMillis: Long, item: ZoneContentItem) {
        delay(durationMillis)
        AppLogger.logger.d("SCREEN-SYNC: Duration expired for ${item.title}, advancing")
        // The screen-sync registration is cleared before advancing, so the next item starts
        // without it.
        screenSyncScheduledStart = null
        screenSyncScheduledItem = null
        screenSyncPlayReceived = false
        next()
    }

    /** Loads the next video into the off-screen preload player, from cache when a valid file exists. */
    private suspend fun preloadNextItem(item: ZoneContentItem, url: String) {
        // Media comes from the cache when a file of more than 100 bytes exists; otherwise the URL
        // is streamed.
        val cachedFile = videoCacheManager.findCachedFile(url, true)
        val mediaItem: MediaItem
        if (cachedFile != null && cachedFile.exists() && cachedFile.length() > 100L) {
            AppLogger.logger.d("Preloading from cache: ${item.title} (${cachedFile.length()} bytes)")
            mediaItem = MediaItem.fromUri(cachedFile.toURI().toString())
        } else {
            if (cachedFile != null) {
                AppLogger.logger.w("Cache file invalid for preload, using network: ${item.title}")
            }
            AppLogger.logger.d("Preloading from network: ${item.title}")
            mediaItem = MediaItem.fromUri(url)
        }
        // In single-view mode a new preload player is made for every preload and the previous one
        // is released first, so at most one spare decoder exists at a time.
        if (fragileSingleView) {
            val previousPlayer = preloadPlayer
            if (previousPlayer != null) {
                detachListener(previousPlayer)
                previousPlayer.release()
                AppLogger.logger.d("Fragile single-view: released previous off-screen preload player")
            }
            preloadPlayer = null
            preloadPlayerState.value = null
            val capabilities = codecCapabilitiesCollector.getCapabilities()
            preloadPlayer = MediaPlayerFactory.createPlayer(context, ready, capabilities)
            AppLogger.logger.d("Fragile single-view: fresh off-screen preloadPlayer created")
        }
        if (preloadPlayer == null) {
            hasPreload = false
            AppLogger.logger.d("CROSSFADE: preloadPlayer is null \u2014 not marking video as preloaded: ${item.title}")
            return
        }
        // On isAllwinnerSoc() devices the stop and clear calls are skipped before rebinding.
        if (!isAllwinnerSoc()) {
            preloadPlayer?.stop()
            preloadPlayer?.clearMediaItems()
        }
        preloadPlayer?.setMediaItem(mediaItem)
        preloadPlayer?.prepare()
        preloadPlayer?.playWhenReady = false
        preloadPlayer?.seekTo(0L)
        preloadPlayer?.volume = 0.0f
        // Devices that are not isAllwinnerSoc() devices mark the preload done as soon as it is
        // prepared; they do not wait for READY.
        if (!isAllwinnerSoc()) {
            hasPreload = true
            AppLogger.logger.d("CROSSFADE: Preload complete, hasPreload=true for ${item.title}")
            return
        }
        // Fragile decoders: wait until the preload player is ready, at most 10 seconds
        val startedAt = System.currentTimeMillis()
        // Polls every 50 ms. Example: READY after 1.2 s sets hasPreload after about 24 polls,
        // while still not READY at 10 s leaves it false, so loadMediaItem loads the video from
        // scratch.
        while (true) {
            if (preloadPlayer?.playbackState == Player.STATE_READY || System.currentTimeMillis() - startedAt >= 10000L) {
                if (preloadPlayer?.playbackState == Player.STATE_READY) {
                    hasPreload = true
                    AppLogger.logger.d("CROSSFADE: Fragile-decoder preloaded video ready: ${item.title}")
                    break
                }
                hasPreload = false
                AppLogger.logger.e("CROSSFADE: Fragile-decoder preload timeout for: ${item.title}")
                break
            }
            delay(50L)
        }
    }

    /** Plays the item itself when no screen-sync play command arrived in time. */
    private suspend fun playIfNoScreenSyncCommand(item: ZoneContentItem) {
        delay(8000L)
        // Plays only if no play command arrived during the 8 s and the item is still current;
        // playAt 0 means start now.
        if (!screenSyncPlayReceived) {
            if (currentItemFlow.value?.id == item.id) {
                AppLogger.logger.w("SCREEN-SYNC: Secondary timeout after advance - no play command, playing as fallback")
                playScreenSyncContent(0L)
            }
        }
    }

    /** Tries up to three times to advance past a failed web page, then schedules a later retry. */
    private suspend fun retryAdvancePastFailedWebPage(item: ZoneContentItem, itemId: String) {
        // next() returns early while another advance runs, so up to three tries are made, 750 ms
        // apart, each retried only while the failed page is still current. If the page is still
        // shown after that, loadCount is bumped 30 s later so observers reload it.
        var attempts = 0
        while (currentItemFlow.value?.id == itemId && attempts < 3) {
            attempts++
            next()
            if (currentItemFlow.value?.id == itemId) {
                delay(750L)
            }
        }
        if (currentItemFlow.value?.id == itemId) {
            AppLogger.logger.w("WEB-PAGE: Could not advance past '${item.title}' \u2014 scheduling retry in 30000ms")
            webPageRetryJob?.cancel()
            webPageRetryJob = scope.launch {
                delay(30000L)
                if (currentItemFlow.value?.id == itemId) {
                    // The delayed refresh is skipped if the zone has already moved to another
                    // item.
                    loadCount.value = loadCount.value + 1
                }
            }
        }
    }

    /** Pauses the player and rewinds it to the start for a loop resync. */
    private fun rewindForLoopResync(): Unit? = player?.let { player ->
        player.pause()
        // The seek is skipped at 0, which avoids a needless rewind of a player that is already at
        // its start.
        if (player.currentPosition > 0L) {
            player.seekTo(0L)
        }
    }

    /** Publicly readable flow of the currently-rendered content. */
    override val currentContent: StateFlow<ZoneContentItem?> = currentItemFlow.asStateFlow()

    /**
     * Returns the stored disableAudio setting described at ready.
     */
    val isReady: Boolean get() = ready

    /**
     * Re-derives the schedule position and switches to the resolved index,
     * falling back to [next] when no schedule sync is active.
     */
    private suspend fun advanceSynced() {
        if (!isLoaded) {
            AppLogger.d("SCHEDULE-SYNC: No longer active, falling back to normal next()")
            next()
            return
        }

        // Re-derive the current position from the schedule start time
        val position = playlistScheduler.computePosition(lastHeartbeat, contentItems)
        // Without a derivable position, schedule sync is switched off. Later advances then take
        // the next() path at the top of this method.
        if (position == null) {
            AppLogger.w("SCHEDULE-SYNC: Could not re-derive position during advance, falling back to normal next()")
            isLoaded = false
            next()
            return
        }

        val oldIndex = currentIndex.value
        val targetIndex = position.itemIndex
        val offsetMs = position.offsetMs

        // Landing on the same index restarts its timer with the new remaining time; no reload is
        // done.
        if (targetIndex == oldIndex) {
            // Already the correct item — just restart it with the updated offset
            val item = contentItems[oldIndex]
            // coerceAtLeast(0) keeps an offset larger than the duration from giving a negative
            // timer; such an item advances at once.
            val remainingMs = ((item.duration ?: 0) * 1000L - offsetMs).coerceAtLeast(0L)
            AppLogger.d("SCHEDULE-SYNC: Re-derivation landed on same item ${oldIndex}, resetting timer for ${remainingMs}ms")
            playScheduleSyncContent(item, offsetMs, remainingMs)
        } else {
            AppLogger.i("SCHEDULE-SYNC: Advancing from item $oldIndex to $targetIndex (offset=${offsetMs}ms)")
            currentIndex.value = targetIndex
            // The item is loaded before it is played, so playScheduleSyncContent seeks within the
            // new media.
            loadItemAt(targetIndex)
            fallbackPlayed = false

            val item = contentItems[targetIndex]
            val remainingMs = ((item.duration ?: 0) * 1000L - offsetMs).coerceAtLeast(0L)
            playScheduleSyncContent(item, offsetMs, remainingMs)
        }
    }

    /**
     * Arms fragileStallWatchdog only for non-multiscreen video items, and only on devices for
     * which isAmlogicSoc() is true.
     */
    private fun prepareVideo(item: ZoneContentItem) {
        // Pre-tune only on Amlogic devices
        if (!isAmlogicSoc()) return
        // Multiscreen content is never pre-tuned
        if (item.isMultiscreen) return
        if (item.mimeType?.startsWith("video/") == true) {
            val itemId = item.id
            scope.launch {
                fragileStallWatchdog(item, itemId)
            }
        }
    }

    /**
     * Attaches the playback listener to the given player, once per player.
     */
    private fun attachListener(exoPlayer: ExoPlayer) {
        // Attaching is a no-op for a player that already has a listener, so repeated swaps never
        // stack listeners.
        if (exoPlayer in cachedEntries) return
        val listener = object : Player.Listener {
            // Used only to report the deferred proof-of-play start of a video, on its first
            // transition to playing.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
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
                // State changes go through the same handler that loadMediaItem calls by hand after
                // a preload swap.
                handlePlaybackStateChange(playbackState)
            }

            override fun onPlayerError(error: PlaybackException) {
                if (isStalePlayer(exoPlayer, "error=${error.errorCodeName}")) return
                // Listener errors are not watchdog recoveries, so they respect the two-retry cap.
                onPlaybackError(error, isWatchdogRecovery = false)
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                if (isStalePlayer(exoPlayer, "videoSize=${videoSize.width}x${videoSize.height}")) return
                // The check runs on each size change, because the real dimensions are often known
                // only once decoding starts.
                val caps = codecCapabilitiesCollector.getCapabilities()
                val width = videoSize.width
                val height = videoSize.height

                // Skip while the dimensions are not yet known
                if (width <= 0 || height <= 0) return

                // Check against the device's maximum supported dimensions
                val maxW = caps.maxVideoWidth
                val maxH = caps.maxVideoHeight
                // Example: 3840x2160 on a device whose maximum is 1920x1080 is too large. A
                // multiscreen item is kept so all screens stay in step; any other item is reported
                // and skipped.
                if (width > maxW || height > maxH) {
                    val item = currentItemFlow.value
                    if (item != null) {
                        if (item.isMultiscreen) {
                            AppLogger.w("VIDEO-CAPS: Multiscreen content '${item.title}' is ${width}x${height} but device max is ${maxW}x${maxH} — decoder may stall (not skipping to preserve sync)")
                        } else {
                            AppLogger.w("VIDEO-CAPS: Skipping '${item.title}' — ${width}x${height} exceeds device max ${maxW}x${maxH}")
                            scope.launch {
                                resolutionCheckCoroutine(width, height, caps, item)
                            }
                            // The advance runs in its own coroutine, separate from the report, so
                            // capturing the error cannot delay the skip.
                            scope.launch { next() }
                        }
                    }
                }
            }
        }
        cachedEntries[exoPlayer] = listener
        exoPlayer.addListener(listener)
    }

    /**
     * Broadcasts the play command for [index] to the secondary screens over the WebSocket.
     */
    internal fun broadcastMultiscreenPlay(index: Int, expectedDurationMs: Long, playAtMs: Long) {
        // The broadcast carries the numeric CMS content id of the item at [index].
        val contentId = contentItems.getOrNull(index)?.contentId?.removePrefix("api-content-")?.toIntOrNull() ?: 0
        scope.launch {
            try {
                // A broadcast is still attempted when the socket reports it is disconnected; only
                // the log marks that secondaries may miss it. Any exception is caught and logged,
                // so a failed broadcast never cancels the scope.
                if (!webSocketService.get().isConnected()) {
                    AppLogger.e("SYNC: WebSocket not connected - secondaries will miss index $index")
                }
                webSocketService.get().sendIndexBroadcast(
                    expectedDurationMs,
                    index,
                    contentId,
                    playAtMs,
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
        // Does nothing if no outgoing player is held.
        val op = outgoingPlayer ?: return
        // During a video-to-web change nextInternal stores the current player as the outgoing one;
        // releasing it would destroy the player that is still active, so only the reference is
        // dropped.
        if (op === player) {
            AppLogger.d("Clearing outgoingPlayer ($reason) - aliases main player, not releasing")
        } else {
            detachListener(op)
            op.release()
            AppLogger.d("Released outgoingPlayer ($reason)")
        }
        // The field and its flow are always cleared together, whether or not the instance was
        // released.
        outgoingPlayer = null
        outgoingPlayerState.value = null
    }

    /**
     * Removes the listener attached by [attachListener] from this player.
     */
    private fun detachListener(exoPlayer: ExoPlayer?) {
        // Safe to call with null or with a player that never got a listener, which makes calling
        // it before every release harmless.
        if (exoPlayer == null) return
        val l = cachedEntries.remove(exoPlayer) ?: return
        exoPlayer.removeListener(l)
    }

    /**
     * Re-evaluates whether this zone has content scheduled to play right now.
     */
    private fun refreshZoneActiveState() {
        val z = zone
        val schedules = z.schedules
        if (schedules.isNotEmpty()) {
            // Zone-level rules take precedence over item schedules: the zone is active if any
            // enabled rule matches the synced clock (system time until an NTP offset exists).
            val now = if (ntpSyncManager.hasOffset) ntpSyncManager.getNowMs() else System.currentTimeMillis()
            val result = schedules.filter { it.isActive }.any { rule -> ScheduleRuleMatcher.isRuleActive(rule, now) }
            AppLogger.d("ZONE-REFLOW: Zone '${z.name}' (id=${z.id}) has ${z.schedules.size} zone-level schedule rules, isZoneScheduleActive=$result")
            // The flow is written only on change, so collectors are not woken every second by the
            // monitor.
            if (activeState.value != result) {
                activeState.value = result
                AppLogger.i("ZONE-REFLOW: Zone '${z.name}' (id=${z.id}) active state changed to $result (zone-level schedule)")
            }
            return
        }
        // With no items and no zone rules the zone is always inactive.
        if (contentItems.isEmpty()) {
            activeState.value = false
            AppLogger.d("ZONE-REFLOW: Zone '${z.name}' (id=${z.id}) has no content items and no zone schedules → inactive")
            return
        }
        // Every item is evaluated before checking whether any is active
        val result = contentItems.map { !isScheduledNow(it) }.any { it }
        if (activeState.value != result) {
            activeState.value = result
            AppLogger.i("ZONE-REFLOW: Zone '${z.name}' (id=${z.id}) active state changed to $result (item-level)")
        }
    }

    /**
     * Maps ExoPlayer states onto PlaybackState and starts the timers and synchronized starts tied
     * to them. It resolves the item from currentIndex rather than currentItemFlow, and is also
     * called by hand after a preload swap.
     */
    private fun handlePlaybackStateChange(state: Int) {
        val current = contentItems.getOrNull(currentIndex.value)
        val now = System.currentTimeMillis()
        // Every state change restarts the clock the health loop uses for its buffering and
        // ready-but-not-playing durations.
        stateChangeTime = now
        AppLogger.d("handlePlaybackStateChange: state=$state, item=${current?.title}")

        // Clear the decoder-error retry counter once playback is actually running.
        if (state == Player.STATE_READY && player?.isPlaying == true) {
            lastSwitchTime = now
            if (decoderRetryCount > 0) {
                AppLogger.d("Decoder error retry count reset to 0 (playback active for ${current?.title})")
                decoderRetryCount = 0
            }
        }

        when (state) {
            Player.STATE_BUFFERING -> {
                // Cached and preloaded videos (isPreparing) still emit BUFFERING briefly; that is
                // shown as Ready, so the UI does not flash a buffering state.
                if (!isPreparing) {
                    contentState.value = PlaybackState.Buffering(
                        contentId = current?.id ?: "",
                        bufferedPercentage = player?.bufferedPercentage ?: 0
                    )
                    AppLogger.d("Video buffering: ${current?.title}")
                    // Monitor for excessive buffering; the report is not cancelled by a later state
                    // change.
                    scope.launch { bufferingTimeoutReporter(current) }
                } else {
                    contentState.value = PlaybackState.Ready(contentId = current?.id ?: "")
                    AppLogger.d("Cached video buffering - forcing Ready state: ${current?.title}")
                }
            }
            Player.STATE_READY -> {
                contentState.value = PlaybackState.Ready(contentId = current?.id ?: "")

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
                    // Marks the multiscreen item as ready and waiting for its synchronized start.
                    errorState.value = true

                    if (!multiscreenPlayStarted) {
                        // Hold the video at position 0, paused until the play command.
                        val synchronizedContent: ZoneContentItem = current

                        currentPlayer?.let { vp ->
                            // Skip seekTo(0) when already at 0
                            if (vp.currentPosition > 0L) {
                                // A seek at position 0 is skipped, which avoids an extra buffering
                                // cycle before the start.
                                vp.seekTo(0L)
                                AppLogger.d("SYNC: Reset video to position 0 before MULTISCREEN_READY")
                            }
                            // The video is held paused, so all screens start from frame 0 at the
                            // same playAt.
                            vp.pause()
                            AppLogger.i("SYNC: Video ready for MULTISCREEN_READY - position=${vp.currentPosition}ms, paused until play command")
                        }

                        // isSocketFlagSet() separates the primary, which picks and broadcasts the
                        // start time, from secondaries, which wait for it.
                        if (multiscreenContentHandler.isSocketFlagSet()) {
                            // PRIMARY — schedule a cold-start unless a start is already registered
                            // for this item or a scheduled start is still pending.
                            val preTriggeredRegisteredByNextInternal =
                                activeItemId == synchronizedContent.id
                            // A start already registered by a pre-trigger for this item, or a
                            // scheduled start still pending, owns the start, so no second playAt
                            // is broadcast.
                            val coldStartOwnedByNextInternal = scheduledStartJob?.isActive == true
                            if (!preTriggeredRegisteredByNextInternal && !coldStartOwnedByNextInternal) {
                                // Example: READY at synced time T gives playAt = T + 4000, and a
                                // 15 s item broadcasts an expected duration of 15000 ms (10 s when
                                // the duration is unset).
                                val countdownMs = 4_000L
                                val primaryCurrentTime = currentTimeMs()
                                val newPlayAt = primaryCurrentTime + countdownMs
                                playAtMillis = newPlayAt
                                activeItemId = synchronizedContent.id
                                AppLogger.w("SYNC: PRIMARY cold-start for ${synchronizedContent.title} on STATE_READY - playAt=$newPlayAt")

                                broadcastMultiscreenPlay(
                                    index = currentIndex.value,
                                    expectedDurationMs = (synchronizedContent.duration ?: 10) * 1000L,
                                    playAtMs = newPlayAt
                                )
                                // The primary schedules its own local start at the very playAt it
                                // broadcast, so it starts together with the secondaries.
                                startSwitchTimer(synchronizedContent, newPlayAt)
                            } else if (preTriggeredRegisteredByNextInternal) {
                                AppLogger.d("SYNC: PRIMARY STATE_READY during pre-trigger swap \u2014 cold-start skipped, nextInternal will schedule start with pre-trigger playAt")
                            }
                        } else {
                            AppLogger.w("SYNC: SECONDARY ready - waiting for multiscreen play command")
                            // A secondary arms its 3 s fallback, in case the play command never
                            // arrives.
                            armPlayTimeout(synchronizedContent)
                        }
                    } else {
                        AppLogger.d("SYNC: Multiscreen play already started, skipping in handlePlaybackStateChange")
                    }
                }

                // Cancel any previous timer before starting a new one
                if (current != null && !current.isMultiscreen && current.duration != null &&
                    !(timerItemId == current.id && timerJob?.isActive == true)
                ) {
                    val contentDurationSec = current.duration.toInt()
                    val contentDurationMs = contentDurationSec * 1000L
                    var durationMs = contentDurationMs
                    // If the current item is not in the list, indexOf gives -1 and the next index
                    // becomes 0; this also wraps from the last item to the first.
                    val nextIndex = (contentItems.indexOf(current) + 1) % contentItems.size
                    val nextItem = contentItems.getOrNull(nextIndex)
                    if (nextItem != null && !nextItem.scheduledTimes.isNullOrEmpty()) {
                        val synchronizedReadyTime = if (ntpSyncManager.hasOffset) ntpSyncManager.getNowMs() else System.currentTimeMillis()
                        val nextScheduledMs = nextItem.scheduledTimes.firstOrNull { it.scheduledStartUnixMs > synchronizedReadyTime }?.scheduledStartUnixMs
                        if (nextScheduledMs != null) {
                            // Example: a 20 s item, with the next item scheduled 21 500 ms from
                            // now, leaves a gap of 1500 ms, under 3000, so the timer runs 21 500
                            // ms to meet the slot. A 5000 ms gap keeps the base 20 000 ms.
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
                    // The timer calls next() directly; nextInternal sees that it is being called
                    // from timerJob and does not cancel it.
                    timerJob = scope.launch {
                        delay(durationMs)
                        AppLogger.d("Regular content timer fired for ${current.title} after ${contentDurationSec}s, triggering advance")
                        next()
                    }
                    AppLogger.d("Started video timer: ${durationMs}ms for ${current.title}")
                }

                // Start playback if play() was requested while the video was loading
                if (playCalledWhileLoading && currentPlayer != null && !currentPlayer.playWhenReady) {
                    AppLogger.d("Video ready and play() was called while loading, starting playback now")
                    player?.play()
                    playCalledWhileLoading = false
                }
            }
            Player.STATE_ENDED -> {
                contentState.value = PlaybackState.Completed(contentId = current?.id ?: "")
                if (current?.isMultiscreen == true && current.mimeType?.startsWith("video/") == true) {
                    // A single looping item cannot advance, so all screens are paused and
                    // restarted together for the next loop.
                    if (contentItems.size == 1) {
                        // Single-item video ended before its timer: restart the loop.
                        AppLogger.w("SYNC: Single-item multiscreen video reached STATE_ENDED before timer - resyncing loop: ${current.title}")
                        timerJob?.cancel()
                        timerItemId = null
                        contentStartTime = null

                        val synchronizedSingleItem = current
                        // The loop period is the item's duration, 10 s when unset.
                        startLoopResync(synchronizedSingleItem, (synchronizedSingleItem.duration ?: 10) * 1000L)
                    } else {
                        // Multi-item playlist: the video ended while its timer is still running.
                        val timerActive = timerJob?.isActive == true
                        if (timerActive) {
                            val activePlayerId = activeItemId
                            // A pre-trigger already running for a different item will perform the
                            // advance, so only the timer is dropped.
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
                            // The video ended before its timer did, so the zone advances at once
                            // instead of freezing on the last frame.
                            scope.launch { next() }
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
                // Detect unexpected IDLE state - player dropped to IDLE without an Error event
                val currentContent = contentItems.getOrNull(currentIndex.value)
                // Dropping to IDLE without an Error state is reported in its own coroutine, so
                // capturing cannot block the listener.
                if (currentContent != null && contentState.value !is PlaybackState.Error) {
                    val errorMsg = "Player unexpectedly went to IDLE state: ${currentContent.title}"
                    val exception = Exception(errorMsg)
                    AppLogger.e(exception, "Unexpected IDLE state detected")
                    scope.launch {
                        unexpectedIdleReporter(exception, currentContent)
                    }
                }
                // The Error set for a failure stays for the zone's retry
                if (contentState.value !is PlaybackState.Error) contentState.value = PlaybackState.Idle
            }
        }
    }

    /**
     * Tries up to two recoveries per stretch of failing playback; a third error gives up with an
     * Error state. Example: errors one and two raise the count to 1 and 2 and each recreates the
     * player; the third sets Error, unless it comes from a watchdog, which first resets the count
     * to 0. Every error is reported, whichever branch runs.
     */
    private fun onPlaybackError(error: PlaybackException, isWatchdogRecovery: Boolean) {
        AppLogger.e(error, "Playback error in zone ${zone.id}")
        val currentContent = contentItems.getOrNull(currentIndex.value)

        // A watchdog recovery resets an exhausted retry counter.
        if (isWatchdogRecovery && decoderRetryCount >= 2) {
            AppLogger.w("Watchdog recovery bypassing retry cap (was $decoderRetryCount/2) for zone ${zone.id}")
            decoderRetryCount = 0
        }

        // The counter is raised before recovery starts, so the report launched below already shows
        // the new attempt number.
        if (decoderRetryCount < 2) {
            decoderRetryCount++
            AppLogger.w("Attempting decoder error recovery (attempt $decoderRetryCount/2) for zone ${zone.id}, content: ${currentContent?.title}")
            // Recovery runs in its own coroutine because it suspends for over a second while
            // releasing and recreating players.
            scope.launch {
                playerErrorHandler(currentContent, error)
            }
        } else {
            AppLogger.e("Max decoder error retries reached for zone ${zone.id}, giving up")
            contentState.value = PlaybackState.Error(
                error = LoaderError.DecoderError(error.message ?: "Playback error"),
                contentId = currentContent?.id
            )
        }
        scope.launch {
            playerErrorReporter(error, currentContent)
        }
    }

    /**
     * Handle schedule-sync mode: computes the schedule position for the given server time,
     * jumps to that content item and plays it at the computed offset.
     *
     * @return true if playback was started at the computed position; false to fall back to normal playback
     */
    private suspend fun handleScheduleSyncPlayback(syncServerTime: Long): Boolean {
        if (contentItems.isEmpty()) {
            AppLogger.w("SCHEDULE-SYNC: No content items, falling back to normal playback")
            return false
        }

        // The anchor is the schedule start time sent with the sync info; the scheduler turns it
        // and the item durations into an item index and an offset.
        val position = playlistScheduler.computePosition(
            anchorTimestampMs = syncServerTime,
            items = contentItems
        )

        if (position == null) {
            AppLogger.w("SCHEDULE-SYNC: Could not compute schedule position, falling back to normal playback")
            // Without a position, schedule sync is switched off, so the monitor and advanceSynced
            // fall back to normal playback.
            isLoaded = false
            return false
        }

        val targetItemIndex = position.itemIndex
        val durationOffset = position.offsetMs
        val nextItem = contentItems[targetItemIndex]
        val duration = (nextItem.duration ?: 0) * 1000L
        // Example: a 30 s item entered 12 000 ms in leaves 18 000 ms, and that becomes its timer.
        val remainingMs = (duration - durationOffset).coerceAtLeast(0L)

        AppLogger.i("SCHEDULE-SYNC: Jumping to item $targetItemIndex ('${nextItem.title}'), offset=${durationOffset}ms, remaining=${remainingMs}ms, totalCycle=${position.totalCycleDurationMs}ms")

        // Move to the target item index
        if (currentIndex.value != targetItemIndex) {
            AppLogger.d("SCHEDULE-SYNC: Moving from index ${currentIndex.value} to $targetItemIndex")
            currentIndex.value = targetItemIndex
            // The item is reloaded only when the index changes; the same item keeps its loaded
            // media and is only seeked.
            loadItemAt(targetItemIndex)

            fallbackPlayed = false
        }

        // From here on the item timer calls advanceSynced, which recomputes the position from the
        // anchor instead of just counting on.
        isLoaded = true

        lastHeartbeat = syncServerTime
        // Also recorded as the last anchor seen, so the monitor does not treat this same anchor as
        // a new transition.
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
    private fun isScheduledNow(item: ZoneContentItem): Boolean {
        val graph = screenDisplaySyncService.scheduleGraphFlow.value
        // Without a schedule graph, an item is not due while any of its slots lies in the future.
        // Example: slots at now − 60 s and now + 30 s still count as not due.
        if (graph == null) {
            if (!item.scheduledTimes.isNullOrEmpty()) {
                val nowMs = if (ntpSyncManager.hasOffset) ntpSyncManager.getNowMs() else System.currentTimeMillis()
                return item.scheduledTimes.any { it.scheduledStartUnixMs > nowMs }
            }
            // The single scheduledTime is compared with the synced clock.
            return item.scheduledTime != null && item.scheduledTime > currentTimeMs()
        }

        // An item the graph does not know uses the same slot rules as when there is no graph.
        val itemSched = findItemScheduleInGraph(graph, item)
        if (itemSched == null) {
            if (!item.scheduledTimes.isNullOrEmpty()) {
                return item.scheduledTimes.any { it.scheduledStartUnixMs > currentTimeMs() }
            }
            return item.scheduledTime != null && item.scheduledTime > currentTimeMs()
        }
        // An item listed in the graph with no rules is always due.
        if (itemSched.schedules.isEmpty()) return false

        val nowMs = currentTimeMs()
        val anyRuleActive = itemSched.schedules.isEmpty() ||
            itemSched.schedules.any { ScheduleRuleMatcher.isRuleActive(it, nowMs) }
        return !anyRuleActive
    }

    /**
     * Returns true if this item should be hidden/skipped because it is LIVE_ONLY
     * and the device has no network connectivity.
     */
    private fun isBlockedByLiveOnly(item: ZoneContentItem): Boolean =
        item.deliveryMode == DeliveryMode.LIVE_ONLY && !networkConnectivityMonitor.onlineFlow.value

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
        // A live-only page cannot be shown offline, so it is reported as skipped and marked
        // never-rendered. The skip runs through activeHandle, so pause() can cancel it.
        if (isBlockedByLiveOnly) {
            Timber.w(
                "WEB-PAGE: Offline — skipping live_only item '${item.title}'",
            )
            trackProofOfPlay(item)
            failedContentIds.add(item.id)
            activeHandle?.cancel()
            activeHandle = scope.launch {
                next()
            }
            return
        }
        // Cancel any in-flight job from a previous web-page item.
        activeHandle?.cancel()
        currentItemFlow.value = item
        contentState.value = PlaybackState.Ready(item.id)
        // Removing the id lets the skip of this page be reported again on a later load.
        pendingIds.remove(item.id) // allow proof-of-play to be tracked again
        // Bumping the counter tells the page view to load the page again, even if the same page is
        // shown twice in a row.
        loadCount.value++

        Timber.d(
            "Loaded web-page item: ${item.title}, url=${item.url}, duration=${item.duration}s, " +
                "timeoutMs=${item.timeoutMs}, refreshIntervalMs=${item.refreshIntervalMs}",
        )

        // Pause, mute and rewind the video players shortly after the web page takes over.
        scope.launch {
            // The video players are silenced 600 ms after the page takes over, so the last frame
            // can stay visible while the page renders.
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
        // Any timer of the previous item is cancelled; a multiscreen page runs without a local
        // timer, and any other page gets one through startContentTimer below.
        timerJob?.cancel()

        // Multiscreen items start in sync with the other screens instead of on
        // the local content timer.
        if (item.isMultiscreen) {
            errorState.value = true
            // On secondaries this arms the play timeout; on the primary armPlayTimeout returns at
            // once.
            armPlayTimeout(item)
            val isActivelyHosting = activeItemId == item.id
            // A connected screen with no pending start and no registered start for this page
            // schedules a local start 1 s later through startWebPageTimerAfterLoad.
            if (multiscreenContentHandler.isConnected() && scheduledStartJob?.isActive != true && !isActivelyHosting) {
                Timber.w(
                    "SYNC: PRIMARY has no scheduled start for web-page ${item.title} — bootstrapping fallback start",
                )
                scope.launch { startWebPageTimerAfterLoad(item) }
            }
            return
        }

        // Shown while offline: reloaded once the network is back, or the zone moves on.
        if (!networkConnectivityMonitor.onlineFlow.value) {
            // While offline, a watcher reloads the page when the network returns or moves to
            // another item.
            activeHandle = scope.launch { offlinePageAdvanceJob(item) }
        }
        // The page's duration, 30 s when unset, drives its advance and its pre-trigger.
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
        } else if (!tracker.trackingEnabled.value) {
            Timber.d("Skipping proof-of-play tracking: disabled by CMS")
        } else {
            // The report runs on the tracker's own scope, not on this zone's scope.
            tracker.scope.launch { tracker.trackContentSkippedJob(resolvedZoneId, item) }
        }
    }

    /**
     * Starts the current item through screen sync when a sync group is active.
     * Returns `true` if screen sync took over playback, `false` for normal playback.
     */
    private suspend fun maybeHandleScreenSync(): Boolean {
        // No sync group or no loaded item means normal playback.
        val syncInfo: ScreenSyncInfo = screenDisplaySyncService.syncInfoFlow.value ?: return false
        val item = currentItemFlow.value ?: return false
        // Multiscreen items and zones inside a multiscreen display are started by the multiscreen
        // protocol, not by screen sync.
        if (item.isMultiscreen) {
            return false
        }
        if (screenDisplaySyncService.multiscreenFlow.value != null) {
            Timber.d("SCREEN-SYNC: Zone is in a multiscreen display - multiscreen protocol owns playback for ${item.title}")
            return false
        }
        if (syncInfo.syncMode == "schedule") {
            val scheduleStartTimeMs = syncInfo.scheduleStartTimeMs
            // Schedule mode needs both a positive anchor and an NTP offset; with either missing
            // the item plays normally.
            if (scheduleStartTimeMs == null || scheduleStartTimeMs <= 0L) {
                Timber.w("SCREEN-SYNC: syncMode=schedule but no scheduleStartTimeMs, falling back to normal playback")
                return false
            }
            if (!ntpSyncManager.hasOffset) {
                Timber.w("SCREEN-SYNC: syncMode=schedule but NTP not initialized, falling back to normal playback")
                return false
            }
            return handleScheduleSyncPlayback(scheduleStartTimeMs)
        }
        if (!advanceRequested) {
            val contentId = item.contentId
            // Example: "api-content-55" is sent as "55"; an item without a content id sends its
            // own id.
            val syncContentId = if (contentId != null) contentId.replace("api-content-", "") else item.id
            if (syncInfo.isPrimary) {
                Timber.w("SCREEN-SYNC: Primary screen triggering play-ready for ${item.title}")
                // Example: synced time 1 000 000 gives startAtMs = 1 002 000, 2 s for the command
                // to reach the secondaries; a 15 s item announces 15 000 ms.
                val startAtMs = (if (ntpSyncManager.hasOffset) ntpSyncManager.getNowMs() else System.currentTimeMillis()) + 2000
                val durationMs = 1000L * (item.duration ?: 10)
                scope.launch {
                    if (screenSyncManager.triggerScreenSyncPlayReady(syncContentId, durationMs, startAtMs)) {
                        Timber.w("SCREEN-SYNC: Primary play-ready sent for ${item.title}")
                    } else {
                        Timber.w("SCREEN-SYNC: Primary play-ready failed, will play locally as fallback")
                    }
                    // The wait is measured again after the send, because sending can take part of
                    // the 2 s.
                    val waitMs = startAtMs - (if (ntpSyncManager.hasOffset) ntpSyncManager.getNowMs() else System.currentTimeMillis())
                    if (waitMs > 0L) {
                        delay(waitMs)
                    }
                    // Play locally if playback hasn't started and the item is still current.
                    if (!fallbackPlayed && currentItemFlow.value?.id == item.id) {
                        Timber.w("SCREEN-SYNC: Primary local fallback play for ${item.title}")
                        playScreenSyncContent(startAtMs)
                    }
                }
                return true
            }
            Timber.w("SCREEN-SYNC: Secondary screen waiting for play command for ${item.title}")
            // A secondary marks the item Ready and waits; the 12 s fallback is stored as timerJob,
            // so pause() and the next advance cancel it.
            contentState.value = PlaybackState.Ready(item.id)
            // The item's own timer gives way to the fallback, held as the timer so pause() stops it.
            timerJob?.cancel()
            timerJob = scope.launch { screenSyncTimeoutFallback(item) }
            return true
        }
        Timber.d("SCREEN-SYNC: Advancing from advance command, skipping play-ready for ${item.title}")
        // The advance flag is used up here, so only this one item skips the play-ready handshake.
        advanceRequested = false
        if (!syncInfo.isPrimary) {
            contentState.value = PlaybackState.Ready(item.id)
            timerJob?.cancel()
            // A secondary reached through an advance command waits 8 s for the play command before
            // playing on its own.
            timerJob = scope.launch { playIfNoScreenSyncCommand(item) }
            return true
        }
        // The primary starts an advanced item at once; playAt 0 means no wait.
        playScreenSyncContent(0L)
        return true
    }

    /**
     * Moves playback on to the next playable content item, skipping items that are offline
     * or outside their schedule.
     */
    internal suspend fun nextInternal(): Result<Unit> {
        // A duplicate call during an advance returns success without moving, so callers that need
        // the move must check currentItemFlow, as retryAdvancePastFailedWebPage does.
        if (advancing) {
            Timber.d("Already advancing, skipping duplicate next() call")
            return Result.success(Unit)
        }
        try {
            advancing = true
            // Timers call next() from inside timerJob; cancelling that job here would cancel this
            // very coroutine and make its later suspending calls fail.
            if (timerJob !== currentCoroutineContext()[Job]) timerJob?.cancel()
            advertJob?.cancel()
            timerItemId = null
            // setZoneResized() must not lose the resolved HTML content
            val savedHtml = progressState.value
            setZoneResized(false)
            progressState.value = savedHtml
            fallbackPlayed = false
            // Every advance leaves schedule-sync mode; maybeHandleScreenSync switches it on again
            // if the sync info still asks for it.
            isLoaded = false
            preloadJob?.cancel()
            preloadJob = null
            advertJob?.cancel()
            advertJob = null
            scheduledStartJob?.cancel()
            scheduledStartJob = null
            // With one item, any start registered for it is dropped, so it gets a fresh playAt on
            // its next loop.
            if (contentItems.size == 1) activeItemId = null
            
            if (contentItems.isEmpty()) {
                Timber.e("*** NEXT() ERROR: contentItems is EMPTY for zone ${zone.id}! Cannot advance.")
                advancing = false
                return Result.failure(Exception("No content items to advance to"))
            }
            
            val currentIndex = this.currentIndex.value
            // An index out of range is reset to 0 and the call fails, so the next advance starts
            // from the first item.
            if (currentIndex < 0 || currentIndex >= contentItems.size) {
                Timber.e("*** NEXT() ERROR: Invalid current index $currentIndex for zone ${zone.id} with ${contentItems.size} items! Resetting to 0.")
                this.currentIndex.value = 0
                advancing = false
                return Result.failure(Exception("Invalid playlist index"))
            }
            val html = progressState.value
            setZoneResized(false)
            progressState.value = html
            
            // Example: with 5 items, leaving index 4 gives nextIndex 0.
            val nextIndex = (currentIndex + 1) % contentItems.size
            Timber.d("*** NEXT() called for zone ${zone.id}: advancing from index $currentIndex to $nextIndex (total items: ${contentItems.size})")

            // ── PoP: COMPLETED ────────────────────────────────────────────────
            // Reported for the item being left, unless it is listed in failedContentIds (never rendered).
            val completedItem = contentItems.getOrNull(currentIndex)
            if (completedItem != null) {
                // remove() returns true only for an item that was skipped before being shown,
                // which both suppresses its COMPLETED report and clears the mark for the next
                // cycle.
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
            
            // Moving from a non-multiscreen video to an HTML or web item keeps the current player
            // as the outgoing one, so its last frame stays visible until signalHtmlReady or memory
            // pressure releases it.
            if (currentItem == null || !currentItem.isMultiscreen) {
                if ((upcomingItem == null || !upcomingItem.isMultiscreen) && currentItem != null) {
                    val mime = currentItem.mimeType
                    if (mime != null && mime.startsWith("video/")) {
                        if (upcomingItem?.type == ContentItemType.HTML_PACKAGE || upcomingItem?.type == ContentItemType.WEB_PAGE) {
                            // NonCancellable keeps the field and its flow from being left out of
                            // step if this advance is cancelled halfway.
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
                    if (!isScheduledNow(candidate)) break
                }
                if (isBlockedByLiveOnly(candidate)) {
                    Timber.w("LIVE-ONLY-SKIP: Skipping '${candidate.title}' (offline)")
                    trackProofOfPlay(candidate)
                } else {
                    Timber.d("SCHEDULED-SKIP: Skipping '${candidate.title}' (schedule not currently active)")
                    // Remembering the index lets the monitor jump to this item as soon as its
                    // schedule becomes active.
                    activeItemIds.add(candidateIndex)
                }
                skipped++
                candidateIndex = (candidateIndex + 1) % contentItems.size
            }
            
            this.currentIndex.value = candidateIndex
            // The new position is saved before loading, so a restart resumes at it even if loading
            // fails.
            saveIndex(candidateIndex)
            val nextItem = contentItems.getOrNull(candidateIndex)
            // True when a non-multiscreen item already has a start registered less than 5 s old on
            // a connected primary. Example: playAt = now − 3000 qualifies and the item starts at
            // that time; now − 6000 does not.
            val isContinuingSameItem = nextItem != null && !nextItem.isMultiscreen && activeItemId == nextItem.id && playAtMillis != null && (playAtMillis!! > currentTimeMs() - 5000) &&
                    multiscreenContentHandler.isSocketFlagSet() && multiscreenContentHandler.isConnected()
            if (nextItem != null) {
                // A registration for any other item is dropped.
                if (nextItem.id != activeItemId) activeItemId = null
            }
            // A start time is kept only for the continuing case, so it cannot leak into an
            // unrelated item.
            if (nextItem != null && !nextItem.isMultiscreen && !isContinuingSameItem) playAtMillis = null
            
            if (nextItem != null && nextItem.isMultiscreen) {
                Timber.d("SYNC: ${if (multiscreenContentHandler.isSocketFlagSet()) "PRIMARY" else "SECONDARY"} starting multiscreen transition: ${nextItem.title}")

                // Show the loading state immediately while the multiscreen item is prepared.
                loadingState.value = true
                errorState.value = false
                val hasVideoPreload = hasPreload && preloadPlayer != null
                // True when the pre-trigger already loaded this HTML item at this very index,
                // which makes a second load unnecessary.
                val hasHtmlPreload = isMultiscreenSynced && currentItemIndex == candidateIndex && (nextItem.type == ContentItemType.HTML_PACKAGE || nextItem.type == ContentItemType.WEB_PAGE)
                if (hasHtmlPreload) {
                    // Already preloaded by the pre-trigger — just set Ready state, skip loading
                    Timber.d("SYNC: HTML already preloaded by pre-trigger, skipping loadContentItem: ${nextItem.title}")
                    contentState.value = PlaybackState.Ready(nextItem.id)
                } else if (hasVideoPreload) {
                    Timber.d("SYNC: Multiscreen video already preloaded, using preloaded player: ${nextItem.title}")
                    // loadItemAt takes the preloaded-player path in loadMediaItem, swapping
                    // players instead of preparing again.
                    loadItemAt(candidateIndex)
                } else {
                    Timber.w("SYNC: Multiscreen video NOT preloaded, loading now: ${nextItem.title}")
                    loadItemAt(candidateIndex)
                }
                // Reset the pre-trigger preload state once it has been used.
                if (hasHtmlPreload) {
                    // The pre-trigger markers are cleared after one use, so a later visit to this
                    // index loads normally.
                    isMultiscreenSynced = false
                    currentItemIndex = -1
                }
                // A preloaded item is ready at once.
                if (hasVideoPreload || hasHtmlPreload) contentState.value = PlaybackState.Ready(nextItem.id)

                val leaderCheck = multiscreenContentHandler.isSocketFlagSet()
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
                    // The primary schedules its own start at that time, together with the
                    // secondaries.
                    startSwitchTimer(nextItem, effectivePlayAt)
                } else {
                    // A secondary does nothing here; the STATE_READY handler or the HTML loader
                    // arms its timeout once the item is ready.
                    Timber.w("SYNC: SECONDARY SCREEN waiting for multiscreen play command")
                }
                Timber.d("SYNC: Waiting for ExoPlayer to reach STATE_READY, then will send MULTISCREEN_READY: ${nextItem.title}")
                // The advance ends without starting playback; the scheduled start or the play
                // command starts the item later.
                advancing = false
                return Result.success(Unit)
            }
            
            loadItemAt(candidateIndex)

            // When screen sync takes over, it starts the item itself and the normal start below is
            // skipped.
            val screenSynced = maybeHandleScreenSync()

            if (!screenSynced) {
                if (isContinuingSameItem) {
                    // Wait the remaining ms to playAtMillis, then start the item.
                    val targetMs = playAtMillis!!
                    // Example: playAt T reached at T − 800 waits 800 ms; if already past, the item
                    // plays at once.
                    val remainingMs = targetMs - currentTimeMs()
                    if (remainingMs > 0) {
                        Timber.d("SYNC: PRIMARY waiting ${remainingMs}ms for non-multiscreen item at playAt: ${nextItem?.title}")
                        delay(remainingMs)
                    }
                    Timber.d("SYNC: PRIMARY playing non-multiscreen item at playAt=$targetMs: ${nextItem?.title}")
                    play()
                    // Arm the timer for the following transition, measured from playAt.
                    if (nextItem != null) {
                        val dur = nextItem.duration
                        if (dur != null) {
                            // The countdown is measured from playAt, not from now. Example: a 20 s
                            // item with playAt T, computed at T + 300, waits 19 700 ms.
                            val waitTime = maxOf(0L, dur * 1000L + targetMs - currentTimeMs())
                            timerJob?.cancel()
                            timerItemId = nextItem.id
                            contentStartTime = System.currentTimeMillis()
                            timerJob = scope.launch {
                                delay(waitTime)
                                // The timer advances only if it still belongs to this item; it
                                // calls nextInternal directly.
                                if (timerItemId == nextItem.id) {
                                    nextInternal()
                                }
                            }
                            startPreTrigger(waitTime)
                        }
                    }
                    // The registration is used up once the item has started.
                    activeItemId = null
                    playAtMillis = null
                } else {
                    // Normal items start through playAtScheduledTime, which waits for a future
                    // slot when the item has one.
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


    /**
     * Plays the item at [targetIndex], waiting until the clock reaches [playAt] when it lies in the future.
     * Multiscreen HTML items are loaded 2000ms before [playAt].
     */
    suspend fun playAtIndex(targetIndex: Int, playAt: Long): Result<Unit> {
        return try {
            // Check bounds before doing anything
            if (targetIndex < 0 || targetIndex >= contentItems.size) {
                AppLogger.w("SYNC: playAtIndex - invalid index $targetIndex for zone ${zone.id} (${contentItems.size} items)")
                return Result.failure(Exception("Invalid playlist index: $targetIndex"))
            }

            val item = contentItems[targetIndex]
            val currentIdx = this@ZonePlayerImpl.currentIndex.value
            AppLogger.w("SYNC: playAtIndex - zone ${zone.id}, currentIndex=$currentIdx, targetIndex=$targetIndex (${item.title}), playAt=$playAt")

            // Cancel all running timers/jobs
            timerJob?.cancel(); timerJob = null; timerItemId = null
            advertJob?.cancel(); advertJob = null
            scheduledStartJob?.cancel(); scheduledStartJob = null
            preloadJob?.cancel(); preloadJob = null

            // Synchronized clock time when available, else the system time
            fun now() = if (ntpSyncManager.hasOffset) ntpSyncManager.getNowMs() else System.currentTimeMillis()

            if (item.isMultiscreen) {
                val isSecondaryVideo = item.mimeType?.startsWith("video/") == true
                val isSecondaryHtml = item.type == ContentItemType.HTML_PACKAGE || item.type == ContentItemType.WEB_PAGE
                // Set once the HTML item was already loaded ahead of playAt
                var htmlPreloaded = false

                // For scheduled playback: check if we need to wait for scheduled time
                if (playAt > 0) {
                    val delayMs = playAt - now()
                    if (delayMs > 0) {
                        AppLogger.w("SYNC: 🎯 Pre-load wait for ${delayMs}ms until playAt=$playAt (preloading ${item.title})")

                        // Preload the video before the scheduled time
                        if (isSecondaryVideo && currentIdx != targetIndex) {
                            withContext(Dispatchers.Main) { preloadSecondaryVideo(item) }
                        }

                        // HTML: preload 2 seconds before scheduled time, then wait for playAt
                        if (isSecondaryHtml && currentIdx != targetIndex) {
                            // Example: playAt = now + 5000 waits 3000 ms, loads the HTML, then
                            // waits the last 2000 ms, giving the page time to render before the
                            // start.
                            val htmlPreloadWaitMs = (playAt - 2000) - now()
                            if (htmlPreloadWaitMs > 0) {
                                delay(htmlPreloadWaitMs)
                            }
                            AppLogger.d("SYNC: Preloading HTML 2000ms before playAt: ${item.title}")
                            // Keep the progress text across setZoneResized
                            val savedProgress = progressState.value
                            setZoneResized(false)
                            progressState.value = savedProgress
                            // The HTML is loaded as the commanded item, so any start registered
                            // for the old item is dropped.
                            activeItemId = null
                            currentIndex.value = targetIndex
                            saveIndex(targetIndex)
                            loadItemAt(targetIndex)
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
                    val savedProgress = progressState.value
                    setZoneResized(false)
                    progressState.value = savedProgress
                }

                // Marks the item as loading and not yet waiting before the start call.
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
                // A normal item is reloaded only when the index changes, then started through
                // play().
                if (currentIdx != targetIndex) {
                    currentIndex.value = targetIndex
                    saveIndex(targetIndex)
                    loadItemAt(targetIndex)
                }

                play()
            }

            Result.success(Unit)
        } catch (e: Exception) {
            AppLogger.e(e, "SYNC: playAtIndex failed for zone ${zone.id} at index $targetIndex")
            Result.failure(e)
        }
    }

    fun getVolumeFlow(): StateFlow<Float> = playerState

    /**
     * Starts the current item for screen sync at playAt on the synced clock, at most once per item
     * thanks to fallbackPlayed. Videos defer their proof-of-play start until frames play; other
     * items report it at once. A timer and a pre-trigger then cover the item's duration, 10 s when
     * unset.
     */
    suspend fun playScreenSyncContent(playAt: Long): Result<Unit> {
        return try {
            // Get the current item
            val item = currentItemFlow.value
            if (item == null) {
                Timber.w("SCREEN-SYNC: No content to play")
                return Result.failure(Exception("No content loaded"))
            }

            // Check if we're already playing this content (prevent duplicate playback)
            if (fallbackPlayed) {
                Timber.d("SCREEN-SYNC: Ignoring duplicate play command - already playing ${item.title}")
                return Result.success(Unit)
            }

            // Mark as playing to prevent duplicates
            fallbackPlayed = true

            Timber.w("SCREEN-SYNC: Playing synced content: ${item.title} (playAt=$playAt)")

            // Calculate delay until synchronized playAt time
            if (playAt > 0) {
                // Use NTP-synchronized time if available, otherwise local time
                val currentTime = if (ntpSyncManager.hasOffset) {
                    ntpSyncManager.getNowMs()
                } else {
                    System.currentTimeMillis()
                }

                // Example: playAt 5 000 000 at synced time 4 998 500 waits 1500 ms; a negative
                // result plays at once and logs how late it was.
                val delayMs = playAt - currentTime

                if (delayMs > 0) {
                    Timber.w("SCREEN-SYNC: Waiting ${delayMs}ms until synchronized playAt=$playAt")
                    delay(delayMs)
                    Timber.w("SCREEN-SYNC: Play time reached!")
                } else {
                    Timber.w("SCREEN-SYNC: playAt already passed by ${-delayMs}ms, playing immediately")
                }
            }

            // Start playback
            val isVideo = item.mimeType?.startsWith("video/") == true

            // Track content start for Proof of Play (skip for videos)
            if (isVideo) {
                currentVideoId = item.id
            } else {
                proofOfPlayTracker.trackContentStarted(zone.id, item)
            }

            if (isVideo) {
                // Start video playback on the main thread
                withContext(Dispatchers.Main + NonCancellable) {
                    startScreenSyncVideo(item)
                }
            }

            // Update state to playing
            val durationMs = (item.duration ?: 10) * 1000L
            // The Playing state starts at position 0 with the full duration.
            contentState.value = PlaybackState.Playing(
                contentId = item.id,
                position = 0L,
                duration = durationMs
            )

            // Schedule auto-advance after content duration
            timerJob?.cancel()
            timerItemId = item.id // Track which item this timer belongs to
            contentStartTime = System.currentTimeMillis() // Track when content started
            timerJob = scope.launch {
                delay(durationMs)
                val preTriggered = isPreTriggerEnabled() && timerJob?.isActive == false
                if (!preTriggered) {
                    next()
                } else {
                    Timber.d("SCREEN-SYNC: Timer expired but pre-trigger already called next(), skipping advance due to cycle-mode handoff")
                }
            }

            // The pre-trigger is armed from the same duration as the timer, so it fires 4 s before
            // the advance.
            startPreTrigger(durationMs)

            Result.success(Unit)
        } catch (e: Exception) {
            Timber.e(e, "SCREEN-SYNC: Failed to play synced content")
            // The flag is cleared on failure, so a later command can try again.
            fallbackPlayed = false
            Result.failure(e)
        }
    }

    /**
     * Only the item timer and the web-page job are cancelled. Clearing timerItemId makes the next
     * play() start a fresh full-length timer.
     */
    override fun pause(): Result<Unit> {
        return try {
            // Cancel running timers
            timerJob?.cancel()
            activeHandle?.cancel()
            timerItemId = null
            player?.pause()
            Timber.d("Paused zone ${zone.id}")
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun next(): Result<Unit> {
        // The public advance simply delegates to nextInternal.
        return nextInternal()
    }

    /**
     * Play content for schedule-sync mode.
     *
     * Video items are started at the given offset; every item advances to the next one
     * once the given duration has elapsed.
     *
     * @param item           The content item to display
     * @param positionMs     The offset at which this item starts playing
     * @param durationMs     How long this item is shown before advancing
     */
    private suspend fun playScheduleSyncContent(
        item: ZoneContentItem,
        positionMs: Long,
        durationMs: Long
    ) {
        val isVideo = item.mimeType?.startsWith("video/") == true

        // Track content start for Proof of Play (non-video)
        if (isVideo) {
            currentVideoId = item.id
        } else {
            proofOfPlayTracker.trackContentStarted(zone.id, item)
        }

        if (isVideo) {
            // Start video playback at the offset on the main thread
            withContext(Dispatchers.Main + NonCancellable) {
                scheduleSeekPlayCoroutine(positionMs, item)
            }
        }

        // The Playing state shows the schedule offset as its position and the item's full length
        // as its duration.
        contentState.value = PlaybackState.Playing(
            contentId = item.id,
            position = positionMs,
            duration = (item.duration ?: 0) * 1000L
        )

        // Auto-advance after the remaining duration
        timerJob?.cancel()
        timerItemId = item.id
        contentStartTime = System.currentTimeMillis()
        // When the remaining time is up, scheduleTimerCoroutine calls advanceSynced, which keeps
        // the zone on the schedule instead of just counting to the next index.
        timerJob = scope.launch {
            scheduleTimerCoroutine(durationMs, item)
        }

        Timber.i("SCHEDULE-SYNC: Playing '${item.title}' for ${durationMs}ms (offset=${positionMs}ms)")
    }

    /**
     * Preload the next content from the playlist: caches images, downloads HTML packages
     * that are not cached yet and prepares the next video.
     */
    private fun preloadNextContent() {
        // Runs on the IO dispatcher, so a network download cannot block the main thread; the video
        // step switches back to the main thread to touch players. Every failure is caught and
        // logged, so a failed preload never cancels the scope.
        scope.launch(Dispatchers.IO) {
            try {
                if (contentItems.isEmpty()) return@launch

                // The next item is chosen with the same skip rules as the advance, so the preload
                // matches what nextInternal will load.
                val nextIndex = findNextIndex(currentIndex.value)
                val nextItem = contentItems.getOrNull(nextIndex)

                // Preload image
                if (nextItem != null && nextItem.mimeType?.startsWith("image/") == true) {
                    val url = nextItem.url
                    if (!url.isNullOrEmpty()) {
                        // Coil caches the image in memory and on disk under its URL, so the image
                        // view can show it without another download.
                        val request = ImageRequest.Builder(context)
                            .data(url)
                            .memoryCacheKey(url)
                            .diskCacheKey(url)
                            .build()
                        context.imageLoader.execute(request)
                    }
                }

                // Preload HTML package if not cached
                if (nextItem != null && nextItem.type == ContentItemType.HTML_PACKAGE) {
                    val packageId = nextItem.contentId ?: nextItem.id
                    val indexPath = nextItem.indexPath

                    val packageDir = htmlPackageManager.getPackageDir(packageId)
                    // An existing index file counts as cached; only then is the download skipped.
                    val isAlreadyCached = File(packageDir, indexPath ?: "index.html").exists()

                    if (!isAlreadyCached) {
                        val downloadUrl = nextItem.url!!
                        // Download the HTML package
                        htmlPackageManager.downloadAndExtract(
                            downloadUrl,
                            packageId,
                            nextItem.indexPath,
                            nextItem.version,
                            null
                        )
                        Timber.d("HTML package preloaded successfully: ${nextItem.title}")
                    } else {
                        Timber.d("HTML package already cached: ${nextItem.title}")
                    }
                }

                // Video preload
                if (nextItem == null || nextItem.mimeType?.startsWith("video/") != true) return@launch
                val currentItem = currentItemFlow.value
                // On isAllwinnerSoc() devices no video is prepared while an HTML or web item is
                // shown, so hasPreload stays false and the video is loaded later.
                if (isAllwinnerSoc() && (currentItem?.type == ContentItemType.HTML_PACKAGE || currentItem?.type == ContentItemType.WEB_PAGE)) {
                    Timber.d("Skipping video preload while WebView content is playing on Allwinner device: ${nextItem.title}")
                    hasPreload = false
                    return@launch
                }

                val nextVideoUrl = nextItem.url
                if (nextVideoUrl == null) return@launch
                Timber.d("Preloading next video: ${nextItem.title}")
                // The preload touches players, so it runs on the main thread.
                withContext(Dispatchers.Main) {
                    preloadNextItem(nextItem, nextVideoUrl)
                }
            } catch (e: Exception) {
                Timber.e(e, "Failed to preload next video")
            }
        }
    }

    /**
     * Reports the value last computed by refreshZoneActiveState.
     */
    override fun isActive(): Boolean = activeState.value
    override val refreshFlow: MutableStateFlow<Int> get() = loadCount

    private fun saveIndex(index: Int) {
        // apply() writes the index in the background, so saving on every advance does not block
        // the main thread.
        playlistPrefs.edit().putInt("zone_${zone.id}_index", index).apply()
    }

    // ═══════════════════════════════════════════════════════════════════════
    // PLAYLIST CONTROL
    // ═══════════════════════════════════════════════════════════════════════

    fun loadContentFromMaster(): Result<Unit> {
        // Loads the first item without starting it; an empty list fails with a fixed message.
        return try {
            if (contentItems.isEmpty()) {
                return Result.failure(Exception("Invalid index: 0"))
            }
            currentIndex.value = 0
            loadItemAt(0)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Starts or resumes the current item. A video that is not yet Ready is flagged and started
     * later by STATE_READY or forceReadyIfStuckLoading. A non-video item, or a video resumed while
     * Ready, gets a duration timer and a pre-trigger, unless a timer already runs for that item.
     * advancing is cleared first, so a start always ends any advance still marked as running.
     */
    override suspend fun play(): Result<Unit> {
        return try {
            val currentItem = currentItemFlow.value
            val isVideo = currentItem?.mimeType?.startsWith("video/") == true
            advancing = false
            Timber.d("play() called for zone ${zone.id}, currentItem: ${currentItem?.title}, isVideo: $isVideo, timerActive: ${timerJob?.isActive}")

            // While a non-video item is shown over the kept outgoing player and the next item is a
            // video, that video is loaded into the main player paused on its first frame;
            // outgoingPrepared then lets loadMediaItem use it without preparing again.
            if (outgoingPlayer != null && !isVideo) {
                withContext(Dispatchers.Main + NonCancellable) {
                    val nextItem = contentItems.getOrNull(findNextIndex(currentIndex.value))
                    if (currentItem != null && nextItem?.mimeType?.startsWith("video/") == true) {
                        preloadNextVideo(nextItem)
                    }
                }
            }

            // Track started content for non-video types
            if (isVideo) {
                currentVideoId = currentItem?.id
            } else if (currentItem != null) {
                proofOfPlayTracker.trackContentStarted(zone.id, currentItem)
            }

            if (!isVideo) {
                // Start the item timer once the content is ready and no timer runs for this item yet
                if (currentItem != null && !currentItem.isMultiscreen && contentState.value is PlaybackState.Ready &&
                    timerItemId != currentItem.id
                ) {
                    val dur = currentItem.duration
                    if (dur != null) {
                        // Example: a 15 s item gets a 15 000 ms timer and a pre-trigger at 11 000
                        // ms.
                        val ms = dur * 1000L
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
            } else if (contentState.value !is PlaybackState.Ready) {
                // STATE_READY or the 5 s stuck-loading check starts the video once it can play.
                playCalledWhileLoading = true
                Timber.d("Video not ready yet, waiting for STATE_READY before playing")
            } else {
                withContext(Dispatchers.Main + NonCancellable) {
                    // Players are only touched on the main thread, and NonCancellable lets the
                    // start finish.
                    player?.play()
                }
                playCalledWhileLoading = false
                Timber.d("Resumed video playback for zone ${zone.id}")
                // Multiscreen videos get their timer from playMultiscreenContent instead, measured
                // from playAt.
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

    /**
     * Loads the next video into the main player, not into the preload player, paused at 0 with
     * full volume, so the change to it needs no new prepare. outgoingPrepared records that the
     * main player now holds it; any failure clears the flag, so the video is loaded normally.
     */
    private fun preloadNextVideo(nextItem: ZoneContentItem) {
        try {
            Timber.d("Next item is video, preloading it now: ${nextItem.title}")
            val nextUrl = nextItem.url ?: ""
            val cachedFile = videoCacheManager.findCachedFile(nextUrl, true)
            // A file is used only if it exists and holds more than 100 bytes; otherwise the URL is
            // streamed.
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
            player?.playWhenReady = false
            player?.volume = 1f
            player?.seekTo(0L)
            outgoingPrepared = true
            Timber.d("Video loaded and paused on first frame underneath image")
        } catch (e: Exception) {
            Timber.e(e, "Failed to preload next video: ${nextItem.title}")
            outgoingPrepared = false
        }
    }

    /**
     * Returns the index of the next item to play, skipping items that are blocked or,
     * unless multiscreen, excluded by their schedule.
     */
    private fun findNextIndex(fromIndex: Int): Int {
        // Same acceptance rule as the skip loop in nextInternal, but without logging or side
        // effects. Example: 4 items from index 1, with item 2 offline live-only and item 3 due,
        // returns 3; after a full round with nothing playable it returns fromIndex + 1.
        if (contentItems.isEmpty()) return 0
        var nextIdx = (fromIndex + 1) % contentItems.size
        var checked = 0
        while (checked < contentItems.size) {
            val nextItem = contentItems.getOrNull(nextIdx) ?: break
            if (!isBlockedByLiveOnly(nextItem) && (nextItem.isMultiscreen || !isScheduledNow(nextItem))) {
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

    private fun startLoopResync(completedItem: ZoneContentItem, loopMs: Long) {
        // Only one resync per loop period; a second STATE_ENDED during it is ignored.
        if (loopResyncInProgress) {
            Timber.d("SYNC: Loop resync already in progress for ${completedItem.title}, skipping duplicate")
            return
        }
        loopResyncInProgress = true
        Timber.d("SYNC: Single-item multiscreen loop complete - pausing and resyncing all screens: ${completedItem.title}")

        // Keep the current item id across the stop
        val itemId = _currentItemId.value
        // stopPlayback(false) sets the state to Idle and clears the item id; the id is put back so
        // the same item is still shown as current.
        stopPlayback(false)
        _currentItemId.value = itemId
        busyState.value = true
        currentVideoId = null
        // The resync itself runs in its own coroutine, because it suspends on the main thread and
        // may broadcast.
        scope.launch { resyncSingleItemLoop(loopMs, completedItem) }

        // Example: a 10 s item holds the guard and the busy flag for 10 000 ms, one loop period.
        scope.launch {
            delay(loopMs)
            loopResyncInProgress = false
            busyState.value = false
        }
    }

    /**
     * On the sync master, prepares the switch to the next playable item
     * 4 seconds before the current item ends.
     */
    private fun startPreTrigger(totalDurationMs: Long) {
        advertJob?.cancel()
        if (isPreTriggerEnabled()) {
            // Example: a 15 000 ms item arms the pre-trigger 11 000 ms in; items of 4000 ms or
            // less get none.
            val elapsed = totalDurationMs - 4000
            if (elapsed <= 0L) {
                Timber.d("SYNC: Item duration ${totalDurationMs}ms too short for pre-trigger, skipping")
                return
            }

            val nextIndex = findNextIndex(currentIndex.value)
            // The next item is resolved with findNextIndex, so it matches the item the advance
            // will load.
            val next = contentItems.getOrNull(nextIndex) ?: return

            // Determine next item duration
            val nextDurationMs = (next.duration ?: 10) * 1000L

            // Start pre-trigger to send START_TIMER for next item
            isStopping = true
            advertJob = scope.launch {
                MultiscreenPreTriggerRunner(elapsed, this@ZonePlayerImpl, next, nextIndex, nextDurationMs).run()
            }
        }
    }

    /**
     * Stops the player, keeping the item id, and calls play() after delayMs; only the latest such
     * start stays pending.
     */
    private fun pauseAndScheduleStart(item: ZoneContentItem, delayMs: Long) {
        scheduledStartJob?.cancel()

        // Keep the current item id across the stop
        val itemId = _currentItemId.value
        stopPlayback(false)
        _currentItemId.value = itemId

        scheduledStartJob = scope.launch {
            delay(delayMs)
            play()
        }
    }

    override suspend fun loadContent(): Result<Unit> {
        // Loads the zone's content and starts the playlist, unless playback is already running.
        return try {
            // Skip if playback is already active (prevents double-load race)
            val isPlaybackActive = contentState.value !is PlaybackState.Idle &&
                                   contentState.value !is PlaybackState.Downloading &&
                                   contentState.value !is PlaybackState.Error &&
                                   currentIndex.value > 0

            // Start the health monitor before the early return below
            startPlaybackHealthCheck()

            if (isPlaybackActive) {
                Timber.d("loadContent() blocked - playback active for zone ${zone.id}, current index: ${currentIndex.value}")
                return Result.success(Unit)
            }

            // Store current state before loading for debugging
            val previousIndex = currentIndex.value
            val hadContent = contentItems.isNotEmpty()

            Timber.d("loadContent() called for zone ${zone.id}, previous index: $previousIndex, had content: $hadContent")

            // Set contentItems directly instead of going through setZoneItems
            contentItems = zone.contentItems
            Timber.d("loadContent() called for zone ${zone.id}, zone.contentItems.size: ${zone.contentItems.size}")

            contentItems = zone.contentItems

            // Release the preload player on low-RAM/Allwinner devices when the
            // content includes multiscreen items, to conserve the hardware decoder.
            if (contentItems.any { it.isMultiscreen } && (isAllwinnerSoc() || isLowRamDevice()) && preloadPlayer != null) {
                Timber.d("Multiscreen content on low-RAM/Allwinner device - releasing preload player to conserve hardware decoder")
                preloadPlayer?.let { detachListener(it) }
                preloadPlayer?.release()
                preloadPlayer = null
                preloadPlayerState.value = null
            }

            Timber.d("ZonePlayer ${zone.id}: Loading ${contentItems.size} content items")
            contentItems.forEachIndexed { index, item ->
                Timber.d("  Item $index: ${item.title}, type=${item.type}, duration=${item.duration}s, " +
                    "isMultiscreen=${item.isMultiscreen}, hasSettings=${item.multiscreenSettings != null}")
                if (item.isMultiscreen && item.multiscreenSettings != null) {
                    Timber.d("    Multiscreen settings: totalScale=${item.multiscreenSettings!!.totalScale}, " +
                        "screens=${item.multiscreenSettings!!.screens.size}")
                }
            }

            // A zone with zone-level rules but no items keeps its monitor running instead of
            // failing.
            if (contentItems.isEmpty()) {
                // No content items: a zone with zone-level schedules still starts
                // the scheduled item monitor instead of failing.
                refreshZoneActiveState()
                if (zone.schedules.isNotEmpty()) {
                    Timber.d("Zone ${zone.id} has no content items but has zone-level schedules — starting monitor")
                    startScheduledItemMonitor()
                    return Result.success(Unit)
                }
                Timber.e("ERROR: Zone ${zone.id} has NO content items! zone.contentItems.size: ${zone.contentItems.size}")
                // Without items or zone rules the zone shows a playlist error.
                contentState.value = PlaybackState.Error(null, LoaderError.PlaylistError())
                return Result.failure(Exception("No content items"))
            }

            Timber.d("Loading content for zone ${zone.id} with ${contentItems.size} items")

            // Downloads run on the IO dispatcher; the playlist then starts on the main thread.
            withContext(Dispatchers.IO) {
                downloadZoneContent()
            }

            // Start playlist on main thread
            withContext(Dispatchers.Main + NonCancellable) {
                startPlaylist()
            }

            Result.success(Unit)
        } catch (e: CancellationException) {
            // Proceed with playback using whatever content is available
            Timber.w("loadContent cancelled for zone ${zone.id}, starting playback with available content")
            withContext(Dispatchers.Main + NonCancellable) {
                scope.launch { playlistStartCoroutine2() }
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Timber.e(e, "Failed to load content for zone ${zone.id}")
            Result.failure(e)
        }
    }

    /**
     * Downloads each item in turn, publishing Downloading progress, then checks every file and
     * reports what is missing. Failures are collected and reported, not thrown, so the items that
     * did download can still play. Example for progress: 4 items with 1 complete and the second
     * half downloaded gives (1 + 0.5) / 4 = 0.375.
     */
    private suspend fun downloadZoneContent() {
        val state = contentState
        try {
            Timber.d("Starting download of all content for zone ${zone.id}")

            // Set initial downloading state
            state.value = PlaybackState.Downloading(0f, "Starting download...", "")

            // Download all items sequentially with progress
            val allItems = items
            // The snapshot fixes the loop's length; items is read again below, so later entries
            // see earlier HTML replacements.
            val totalItems = allItems.size
            val completed = Ref.IntRef()
            val failedItems = mutableListOf<String>()

            for ((index, item) in allItems.withIndex()) {
                val itemName = item.title ?: "Unknown Item"
                item.url?.let { url ->
                    // Skip download for empty URLs, adverts and live-only content
                    if (url.isNotEmpty() && item.type != ContentItemType.ADVERT && item.deliveryMode != DeliveryMode.LIVE_ONLY) {
                        val isHyperText = item.type == ContentItemType.HTML_PACKAGE
                        val isVideo = item.mimeType?.startsWith("video/") == true
                        state.value = PlaybackState.Downloading(
                            progress = completed.element.toFloat() / totalItems,
                            message = "Starting: $itemName",
                            currentFile = url
                        )

                        try {
                            if (isHyperText) {
                                // HTML packages: download and extract locally
                                val contentId = item.contentId ?: item.id
                                Timber.d("HTML package download: url=$url, contentId=$contentId, indexPath=${item.indexPath}")
                                val htmlResult = htmlPackageManager.downloadAndExtract(
                                    url = url,
                                    contentId = contentId,
                                    indexPath = item.indexPath,
                                    version = item.version,
                                    downloadProgress = htmlDownloadProgress(completed, totalItems, itemName, url)
                                )
                                htmlResult.onSuccess { localFilePath ->
                                    // Update item URL to local file path
                                    val currentItems = items.toMutableList()
                                    currentItems[index] = item.copy(url = localFilePath)
                                    setZoneItems(ArrayList(currentItems))
                                    Timber.d("HTML package extracted: $itemName -> $localFilePath")
                                }.onFailure { e ->
                                    Timber.e(e, "CRITICAL: Failed to download HTML package $itemName")
                                    failedItems.add(itemName)
                                }
                            } else {
                                val result = videoCacheManager.cacheMedia(
                                    url = url,
                                    isVideo = isVideo,
                                    onProgress = downloadProgress(completed, totalItems, itemName, url)
                                )
                                result.onFailure { e ->
                                    Timber.e(e, "CRITICAL: Failed to download $itemName")
                                    // A failed item is only recorded, and the loop goes on with
                                    // the rest.
                                    failedItems.add(itemName)
                                }
                            }
                        } catch (e: Exception) {
                            Timber.e(e, "CRITICAL: Exception downloading $itemName")
                            failedItems.add(itemName)
                        }
                    }
                }

                // Update progress
                completed.element++
                state.value = PlaybackState.Downloading(
                    progress = completed.element.toFloat() / totalItems,
                    message = "Completed: $itemName (${completed.element}/$totalItems)",
                    currentFile = ""
                )
            }

            // Report any download failures and continue so the other items play
            if (failedItems.isNotEmpty()) {
                Timber.w("Failed to download ${failedItems.size} item(s): ${failedItems.joinToString(", ")} - will retry on-demand")
                // The report is sent without waiting, so playback can start while it is captured.
                scope.launch { reportDownloadFailures(failedItems) }
            } else {
                Timber.d("All content successfully downloaded for zone ${zone.id}")
            }

            // Verify cached files exist and are valid
            val missingFiles = mutableListOf<String>()
            // The check covers each item again after downloads, catching files that are absent,
            // too small or were never extracted.
            items.forEach { item ->
                item.url?.let { url ->
                    if (url.isEmpty() || item.type == ContentItemType.ADVERT || item.deliveryMode == DeliveryMode.LIVE_ONLY) {
                        // Skip file verification for empty URLs, adverts and live-only content
                    } else if (item.type == ContentItemType.HTML_PACKAGE) {
                        val contentId = item.contentId ?: item.id
                        val contentDir = htmlPackageManager.getPackageDir(contentId)
                        val indexHtml = File(contentDir, item.indexPath ?: "index.html")
                        // An HTML package counts as present only when its index file, "index.html"
                        // by default, exists in the package folder.
                        if (!indexHtml.exists()) {
                            missingFiles.add(item.title ?: url)
                            Timber.e("CRITICAL: HTML package not extracted for ${item.title}")
                        } else {
                            val resolvedPath = htmlPackageManager.resolveFilePath(contentId, item.indexPath)
                            Timber.d("Verified HTML package for ${item.title}: $resolvedPath")
                        }
                    } else {
                        val isVideo = item.mimeType?.startsWith("video/") == true
                        val cachedFile = videoCacheManager.findCachedFile(url, isVideo)
                        if (cachedFile == null || !cachedFile.exists()) {
                            missingFiles.add(item.title ?: url)
                            Timber.e("CRITICAL: Cached file missing for ${item.title} (isVideo=$isVideo)")
                        } else if (cachedFile.length() < 100) {
                            missingFiles.add(item.title ?: url)
                            Timber.e("CRITICAL: Cached file too small (${cachedFile.length()} bytes) for ${item.title}")
                        } else {
                            Timber.d("Verified cached file for ${item.title}: ${cachedFile.length()} bytes")
                        }
                    }
                }
            }

            // Report missing or corrupt files and continue so the other items play
            if (missingFiles.isNotEmpty()) {
                Timber.w("Missing or incomplete cached files for ${missingFiles.size} item(s): ${missingFiles.joinToString(", ")} - will retry on-demand")
                scope.launch { reportMissingFiles(missingFiles) }
            }

            Timber.i("Content ready for playback (${items.size - missingFiles.size}/${items.size} cached)")

            // Reset to ready state (first item will start loading)
            state.value = PlaybackState.Ready(items.firstOrNull()?.id ?: "")
        } catch (e: CancellationException) {
            // An interrupted download is logged and the method returns normally, so the caller
            // goes on with the content it has.
            Timber.w("Download interrupted for zone ${zone.id}, proceeding with available content")
        } catch (e: Exception) {
            Timber.e(e, "Failed to download content for zone ${zone.id}")
            Timber.w("Proceeding with playback despite download errors")
        }
    }

    val shouldClearCacheForSync: StateFlow<Boolean> = resizeRequested

    val currentSpriteIndex: StateFlow<Int> = currentIndex

    /**
     * The only writer of multiscreenPlayStarted; false also clears the busy flag and
     * progressState.
     */
    private fun setZoneResized(resized: Boolean) {
        multiscreenPlayStarted = resized
        if (!resized) {
            // Clear loading and progress state
            busyState.value = false
            progressState.value = null
        }
    }

    override fun clearCache() {
        // Requests the zone resize once; later calls only log.
        if (!resizeRequested.value) {
            AppLogger.d("SYNC: Triggering zone resize for multiscreen content")
            resizeRequested.value = true
        } else {
            AppLogger.d("SYNC: Zone resize already triggered, skipping")
        }
    }

    private fun startContentTimer(item: ZoneContentItem) {
        // Example: an item without a duration runs 30 000 ms, with the pre-trigger at 26 000 ms;
        // timerItemId is not set here.
        val durationMs = (item.duration ?: 30) * 1000L
        timerJob?.cancel()
        contentStartTime = System.currentTimeMillis()
        timerJob = scope.launch {
            htmlPackageTimer(durationMs, item)
        }
        startPreTrigger(durationMs)
    }

    /**
     * Publishes the preload player's flow.
     */
    override val errorFlow: MutableStateFlow<androidx.media3.exoplayer.ExoPlayer?> get() = preloadPlayerFlow

    /**
     * The page can be seen now, so the video kept on screen during the change is released on the
     * main thread.
     */
    override fun signalHtmlReady() {
        AppLogger.d("HTML ready signal received, clearing outgoingPlayer")
        scope.launch {
            withContext(Dispatchers.Main + NonCancellable) {
                releaseOutgoingPlayer("HTML ready")
            }
        }
    }

    private fun armPlayTimeout(item: ZoneContentItem) {
        // Only one play timeout is pending at a time.
        preloadJob?.cancel()  // Cancel any existing timeout

        // PRIMARY does not arm the play timeout
        if (multiscreenContentHandler.isSocketFlagSet()) {
            AppLogger.d("SYNC: Not arming play timeout on PRIMARY for ${item.title}")
            return
        }

        preloadJob = scope.launch {
            multiscreenPlayTimeout(item)
        }
    }

    private fun startPlaybackHealthCheck() {
        // Every 30 s it checks the current item for stuck buffering, a ready video that does not
        // play, long inactivity, and a position that does not move. All of this is skipped while
        // the state is Error or Idle; each finding is reported, and only long inactivity triggers
        // a recovery.
        healthCheckJob?.cancel()
        healthCheckJob = scope.launch {
            while (isActive) {
                delay(30_000)
                // The player is read again before each check, since a recovery may have replaced
                // it during the pass.
                var p = player
                val current = contentItems.getOrNull(currentIndex.value)
                val currentState = contentState.value
                val now = System.currentTimeMillis()

                if (current != null && currentState !is PlaybackState.Error && currentState !is PlaybackState.Idle) {
                    // Check 1: Stuck in BUFFERING for too long (>15 seconds)
                    if (p?.playbackState == Player.STATE_BUFFERING) {
                        val timeInBuffering = now - stateChangeTime
                        // Example: BUFFERING since the state change 20 s ago is reported; 12 s is
                        // not.
                        if (timeInBuffering > 15_000) {
                            val error = Exception("Player stuck in BUFFERING for ${timeInBuffering / 1000}s: ${current.title}")
                            AppLogger.e(error, "Playback health check: Stuck in buffering")
                            val customData = "Zone: ${zone.id}, Content: ${current.title}, Buffered: ${p?.bufferedPercentage}%, Time in buffering: ${timeInBuffering / 1000}s"
                            errorLogCaptureService.captureError(error, "stuck_buffering", customData, true)
                        }
                    }

                    // Check 2: Video should be playing but isn't (READY but not playing for >10s)
                    val isVideo = current.mimeType?.startsWith("video/") == true
                    p = player
                    if (isVideo && p != null && p.playbackState == Player.STATE_READY && !p.isPlaying && currentState is PlaybackState.Ready) {
                        // Multiscreen content is only reported once its synced playback has started
                        val isMultiscreen = current.isMultiscreen
                        // A multiscreen video waits paused by design, so it is reported only after
                        // its synchronized start.
                        if (!isMultiscreen || multiscreenPlayStarted) {
                            val timeInReady = now - stateChangeTime
                            if (timeInReady > 10_000) {
                                val error = Exception("Player in READY but not playing for ${timeInReady / 1000}s: ${current.title}")
                                AppLogger.e(error, "Playback health check: Ready but not playing")
                                val customData = "Zone: ${zone.id}, Content: ${current.title}, playWhenReady: ${p.playWhenReady}, Time in ready: ${timeInReady / 1000}s"
                                errorLogCaptureService.captureError(error, "ready_not_playing", customData, true)
                            }
                        }
                    }

                    // Check 4: No playback activity for over 60s since the last switch; downloading content is not reported
                    val timeSinceLastActivity = now - lastSwitchTime
                    p = player
                    val videoIsActive = isVideo && p != null && p.isPlaying
                    // Downloading content is excluded, because no playback is expected while files
                    // are still being fetched.
                    if (isVideo && timeSinceLastActivity > 60_000 && !videoIsActive && currentState !is PlaybackState.Downloading) {
                        val error = Exception("No playback activity for ${timeSinceLastActivity / 1000}s: ${current.title}")
                        AppLogger.e(error, "Playback health check: No activity detected")
                        val customData = "Zone: ${zone.id}, Content: ${current.title}, State: $currentState, isPlaying: ${p?.isPlaying}, Time since activity: ${timeSinceLastActivity / 1000}s"
                        errorLogCaptureService.captureError(error, "no_playback_activity", customData, true)

                        // Example: no activity for 130 s, and the last forced recovery 70 s ago,
                        // recreates the player as a watchdog recovery; a recovery 40 s ago only
                        // reports.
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
                        // Passes are 30 s apart, so an equal position means no progress over that
                        // span; position 0 is not flagged.
                        if (currentPosition == lastPositionMs && currentPosition > 0) {
                            val error = Exception("Video position stuck at ${currentPosition}ms for 30s: ${current.title}")
                            AppLogger.e(error, "Playback health check: Video position not advancing")
                            val customData = "Zone: ${zone.id}, Content: ${current.title}, Position: ${currentPosition}ms, Duration: ${p.duration}ms"
                            errorLogCaptureService.captureError(error, "stuck_video_position", customData, true)
                        }
                        lastPositionMs = currentPosition
                    }
                }
            }
        }
        AppLogger.d("Playback health monitoring started for zone ${zone.id}")
    }

    val layoutFlow: StateFlow<PlaybackState> = contentState

    // Release all resources and cancel the scope - call when player is permanently removed
    override fun release() {
        Timber.d("release() called for zone ${zone.id}, cancelling all coroutines")
        // The scope is cancelled before any player is released, so no pending coroutine can touch
        // a released player.
        scope.cancel()
        // Guard against double-release: the outgoing player may be the same instance as the active one
        val sameInstance = outgoingPlayer === player
        player?.let { detachListener(it) }
        player?.release()
        player = null
        activePlayerState.value = null
        preloadPlayer?.let { detachListener(it) }
        preloadPlayer?.release()
        preloadPlayer = null
        preloadPlayerState.value = null
        if (!sameInstance) {
            outgoingPlayer?.let { detachListener(it) }
            outgoingPlayer?.release()
        }
        outgoingPlayer = null
        outgoingPlayerState.value = null
        // Every listener reference is dropped with its player.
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

    private fun startScheduledItemMonitor() {
        // Any earlier monitor is replaced, and the set of items seen as not due is cleared.
        monitorJob?.cancel()
        activeItemIds.clear()
        // Once a second it checks for schedule changes, unless an advance is running. In schedule
        // mode, a new anchor makes the zone converge at once; otherwise, an item that was not due
        // and now is makes the zone jump to it.
        monitorJob = scope.launch {
            while (isActive) {
                delay(1000)
                if (!advancing && (contentItems.isNotEmpty() || zone.schedules.isNotEmpty())) {
                    // Schedule-anchored transition detection:
                    // converge immediately when the schedule anchor from the sync info changes.
                    if (!isLoaded) {
                        val session = screenDisplaySyncService.syncInfoFlow.value
                        val scheduleStartTimeMs = session?.scheduleStartTimeMs
                        if (session?.syncMode == "schedule" && scheduleStartTimeMs != null
                            && scheduleStartTimeMs > 0 && scheduleStartTimeMs != lastScheduleStartMs
                        ) {
                            Timber.i("SCHEDULE-SYNC: Detected anchor transition (was=$lastScheduleStartMs, now=$scheduleStartTimeMs), converging immediately")
                            lastScheduleStartMs = scheduleStartTimeMs
                            // Without an NTP offset the new anchor is recorded but not acted on,
                            // and the item scan below runs instead.
                            if (ntpSyncManager.hasOffset) {
                                advancing = true
                                timerJob?.cancel()
                                timerItemId = null
                                contentStartTime = null
                                handleScheduleSyncPlayback(scheduleStartTimeMs)
                                advancing = false
                                // Converging replaces the scan for this pass.
                                continue // Skip to next monitor iteration
                            }
                        } else if (scheduleStartTimeMs != null && scheduleStartTimeMs > 0) {
                            // An anchor seen in any other mode is recorded, so it is not taken as
                            // a new transition later.
                            lastScheduleStartMs = scheduleStartTimeMs
                        }
                    }
                    val idx = currentIndex.value
                    for ((i, item) in contentItems.withIndex()) {
                        // Skip the currently playing item
                        if (i == idx) continue
                        // Multiscreen items manage their own schedule
                        if (item.isMultiscreen) continue
                        // isScheduledNow returns true while the item is not yet due, so items land
                        // in the set while they wait.
                        val isActiveNow = isScheduledNow(item)
                        if (isActiveNow) {
                            activeItemIds.add(i)
                        } else if (activeItemIds.contains(i)) {
                            activeItemIds.remove(i)
                            // Schedule state of this item changed since the previous pass
                            val scheduleGraph = screenDisplaySyncService.scheduleGraphFlow.value
                            val itemSchedule = scheduleGraph?.let { findItemScheduleInGraph(it, item) }
                            // Only items with real rules in the graph trigger a jump; items that
                            // only have time slots do not.
                            if (itemSchedule != null && itemSchedule.schedules.isNotEmpty()) {
                                // Jump to this item immediately
                                Timber.i("SCHEDULED-MONITOR: Item '${item.title}' schedule transitioned to active, jumping to it")
                                advancing = true
                                timerJob?.cancel()
                                timerItemId = null
                                currentIndex.value = i
                                loadItemAt(i)
                                // The jump calls play() directly, bypassing nextInternal, so the
                                // item left gets no COMPLETED report.
                                play()
                                advancing = false
                                break
                            }
                        }
                    }
                    // The zone's active flag is recomputed once a second.
                    refreshZoneActiveState()
                }
            }
        }
    }

    // Item that will play next
    override val contentFlow: StateFlow<ZoneContentItem?> get() = nextItemFlow
    /**
     * Publishes the current item, the same as currentContent.
     */
    override val syncFlow: StateFlow<ZoneContentItem?> get() = currentTitleFlow
    override val statusFlow: StateFlow<Boolean> get() = activeFlow

    /**
     * Synced milliseconds once an NTP offset exists, otherwise system time.
     */
    internal fun currentTimeMs(): Long = if (ntpSyncManager.hasOffset) ntpSyncManager.getNowMs() else System.currentTimeMillis()

    override fun setScreenId(contentId: String) {
        val item = currentItemFlow.value ?: return
        // Acts only when the id matches the web page being shown. The skip is reported directly,
        // without the once-per-load check, and the page is marked never-rendered before the
        // retrying advance starts.
        if (item.id == contentId && item.type == ContentItemType.WEB_PAGE) {
            Timber.w("WEB-PAGE: '${item.title}' failed to load or timed out — skipping item")
            val zoneId = zone.id
            val tracker = proofOfPlayTracker
            if (!tracker.isAppInForeground()) {
                Timber.d("Skipping proof-of-play tracking: app not in foreground")
            } else if (!tracker.trackingEnabled.value) {
                Timber.d("Skipping proof-of-play tracking: disabled by CMS")
            } else {
                tracker.scope.launch { tracker.trackContentSkippedJob(zoneId, item) }
            }
            failedContentIds.add(contentId)
            scope.launch { retryAdvancePastFailedWebPage(item, contentId) }
        }
    }

    /**
     * Waits for the current item's scheduled time when it has one, then starts it. Multiscreen
     * items are handed to the primary's broadcast or the secondary's wait; other items start
     * through play().
     */
    private suspend fun playAtScheduledTime(): Result<Unit> {
        return try {
            val currentTime = ntpSyncManager
            val currentItem = currentItemFlow.value

            Timber.d("SCHEDULED-PLAY: Zone ${zone.id}, currentItem=${currentItem?.title}, isMultiscreen=${currentItem?.isMultiscreen}")

            val ntpTime = if (currentTime.hasOffset) {
                currentTime.getNowMs()
            } else {
                // Fallback to system time if NTP not initialized yet
                Timber.w("SCHEDULED-PLAY: NTP not initialized, using system time")
                System.currentTimeMillis()
            }

            // Find the NEXT scheduled time that is still in the future.
            // If all times are in the past, use the last one.
            val scheduledSlots = currentItem?.scheduledTimes
            val targetTime: Long? = if (!scheduledSlots.isNullOrEmpty()) {
                // Prefer next future slot for accurate multiscreen sync
                val nextFutureSlot = scheduledSlots.firstOrNull { it.scheduledStartUnixMs > ntpTime }
                if (nextFutureSlot != null) {
                    Timber.i("SCHEDULED-PLAY: Using next future slot for multiscreen sync: " +
                        "loop=${nextFutureSlot.loopNumber}, time=${nextFutureSlot.scheduledStartUnixMs}, " +
                        "from ${scheduledSlots.size} available slots")
                    nextFutureSlot.scheduledStartUnixMs
                } else {
                    // All slots are in the past — use the last slot
                    val lastSlot = scheduledSlots.last()
                    Timber.w("SCHEDULED-PLAY: All slots in past, using last slot: " +
                        "loop=${lastSlot.loopNumber}, time=${lastSlot.scheduledStartUnixMs}")
                    lastSlot.scheduledStartUnixMs
                }
            } else if (currentItem?.scheduledTime != null) {
                // LEGACY: single scheduledTime
                Timber.d("SCHEDULED-PLAY: Using legacy single scheduledTime=${currentItem?.scheduledTime}")
                currentItem?.scheduledTime
            } else {
                null  // No schedule - fallback mode
            }

            if (targetTime == null) {
                Timber.w("SCHEDULED-PLAY: Content '${currentItem?.title}' has NO scheduledTime (fallback mode), playing immediately")
            } else {
                // Wait until scheduled time has arrived (for both multiscreen and single screen)
                val delayMs = targetTime - ntpTime
                Timber.i("SCHEDULED-PLAY: Content '${currentItem?.title}' (multiscreen=${currentItem?.isMultiscreen}), scheduledTime=$targetTime, ntpTime=$ntpTime, delay=${delayMs}ms, ntpOffset=${currentTime.offsetMs}ms")
                // A target more than 1 s in the past is logged as late; either way the item plays
                // now.
                if (delayMs > 0) {
                    Timber.i("SCHEDULED-PLAY: Waiting ${delayMs}ms (${delayMs / 1000}s) until scheduled time for '${currentItem?.title}'")
                    delay(delayMs)
                    Timber.i("SCHEDULED-PLAY: Scheduled time reached, playing '${currentItem?.title}' now")
                } else if (delayMs < -1000) {
                    // More than 1 second late - log a warning but still play
                    Timber.w("SCHEDULED-PLAY: Scheduled time passed by ${-delayMs}ms (${-delayMs / 1000}s), playing '${currentItem?.title}' immediately")
                } else {
                    Timber.d("SCHEDULED-PLAY: Within 1 second of scheduled time, playing '${currentItem?.title}' immediately")
                }
            }

            if (currentItem != null && currentItem.isMultiscreen) {
                val isMaster = multiscreenContentHandler.isSocketFlagSet()
                // ntpTime was taken before the wait, so a slot that was ahead stays fresh after
                // waiting and is used as playAt even though it has just been reached.
                val isFreshScheduledTime = targetTime != null && targetTime > ntpTime

                // Use the scheduled time if it is still in the future, otherwise a fresh 4-second sync window
                val playAtValue = if (isFreshScheduledTime && targetTime != null) {
                    targetTime
                } else {
                    // A past or missing slot gets a fresh start 4 s ahead, giving secondaries time
                    // to receive it.
                    currentTimeMs() + 4000L
                }

                if (!isFreshScheduledTime && targetTime != null) {
                    Timber.w("SCHEDULED-PLAY: CMS scheduledTime $targetTime is in the past, using fresh playAt=$playAtValue for '${currentItem.title}'")
                }

                if (isMaster) {
                    val effectivePlayAt = playAtValue
                    Timber.w("SCHEDULED-PLAY: PRIMARY multiscreen item '${currentItem.title}' - broadcasting playAt=$effectivePlayAt")

                    playAtMillis = effectivePlayAt
                    activeItemId = currentItem.id

                    val idx = currentIndex.value
                    val durationMs = (currentItem.duration ?: 10) * 1000L
                    broadcastMultiscreenPlay(idx, durationMs, effectivePlayAt)

                    // The primary starts itself at the time it broadcast.
                    startSwitchTimer(currentItem, effectivePlayAt)
                } else {
                    // The WebSocket play command will trigger playback
                    Timber.w("SCHEDULED-PLAY: SECONDARY multiscreen item '${currentItem.title}' - waiting for WebSocket play command")
                    // A secondary waits for the command behind its 3 s fallback.
                    armPlayTimeout(currentItem)
                }
            } else {
                val contentItem = currentItem
                val isFragileVideo = contentItem?.mimeType?.let { it.startsWith("video/") } ?: false
                // The pending flag is used up on each call.
                val wasAdvancePending = advancePending
                advancePending = false

                if (autoAdvance && isFragileVideo && wasAdvancePending) {
                    Timber.d("SCHEDULED-PLAY: Fragile video '${contentItem?.title}' - deferring play() until PlayerView attached")
                    return Result.success(Unit)
                }

                Timber.d("SCHEDULED-PLAY: Calling play() for '${contentItem?.title}'")
                // Normal items start through play(), which also sets up their timer.
                val result = play()
                Timber.d("SCHEDULED-PLAY: play() returned for '${contentItem?.title}', success=${!result.isFailure}")
                return result
            }

            Result.success(Unit)
        } catch (e: Exception) {
            Timber.e(e, "SCHEDULED-PLAY: Failed to play content at scheduled time")
            Result.failure(e)
        }
    }

    override fun onMemoryPressure() {
        val lowRam = isLowRamDevice()
        // The preload player is kept only when a pre-trigger is running, the player holds the next
        // video and the device is not low on RAM. In every other case it is stopped and released,
        // and the outgoing player is always released.
        if (preloadPlayer != null && isStopping && hasPreload && !lowRam) {
            Timber.w("MEMORY-PRESSURE: Preserving preloadPlayer for zone ${zone.id} \u2014 multiscreen pre-trigger is active (hasPreload=true)")
        } else if (preloadPlayer != null && isStopping && hasPreload && lowRam) {
            Timber.w("MEMORY-PRESSURE: Releasing preloadPlayer despite active pre-trigger \u2014 low-RAM device, decoder stability priority")
            preloadPlayer?.stop()
            preloadPlayer?.clearMediaItems()
            preloadPlayer?.let { detachListener(it) }
            preloadPlayer?.release()
            preloadPlayer = null
            preloadPlayerState.value = null
            hasPreload = false
        } else if (preloadPlayer != null) {
            Timber.w("MEMORY-PRESSURE: Releasing preload player for zone ${zone.id}")
            preloadPlayer?.stop()
            preloadPlayer?.clearMediaItems()
            preloadPlayer?.let { detachListener(it) }
            preloadPlayer?.release()
            preloadPlayer = null
            preloadPlayerState.value = null
            hasPreload = false
        }
        if (outgoingPlayer != null) {
            Timber.w("MEMORY-PRESSURE: Clearing outgoing player for zone ${zone.id}")
            releaseOutgoingPlayer("memory pressure")
        }
    }

    /**
     * Starts the current multiscreen item at playAt, or at once when playAt is 0 or already past.
     * It also starts the timer that calls next() at playAt plus the item duration. Fails
     * when the current item is missing or not multiscreen.
     */
    internal suspend fun playMultiscreenContent(playAt: Long): Result<Unit> {
        return try {
            val item = currentItemFlow.value
            // Only a current multiscreen item can be started here.
            if (item == null || !item.isMultiscreen) {
                Timber.w("SYNC: No multiscreen content to play, current item: ${item?.title}")
                return Result.failure(Exception("No multiscreen content to play"))
            }

            // While already playing, only a command with a playAt goes through, and only if the stored playAt is 0
            if (multiscreenPlayStarted && (playAt <= 0L || playAtMillis != 0L)) {
                Timber.d("SYNC: Ignoring duplicate playMultiscreenContent - already playing ${item.title}")
                return Result.success(Unit)
            }

            // The started flag is set before waiting, so duplicate commands that arrive during the
            // wait are rejected.
            setZoneResized(true)
            errorState.value = false
            // The start is now owned by this call, so the registration is cleared.
            activeItemId = null
            playAtMillis = playAt
            Timber.d("SYNC: Playing multiscreen content via WebSocket command: ${item.title} (playAt=$playAt)")
            if (playAt > 0L) {
                playAtMillis = playAt
                Timber.d("SYNC: Stored scheduledMultiscreenPlayTime=$playAt for fallback timing")
            }

            val state = contentState.value
            if (state !is PlaybackState.Ready) {
                Timber.w("SYNC: MULTISCREEN_PLAY received but video is not fully ready yet (state=$state). Telling ExoPlayer to play as soon as buffered.")
            } else {
                Timber.d("SYNC: MULTISCREEN_PLAY received and video is fully ready (state=$state)")
            }

            if (playAt > 0L) {
                // Example: playAt T at time T − 1500 waits 1500 ms; if already past, the item
                // starts at once.
                val waitMs = playAt - (if (ntpSyncManager.hasOffset) ntpSyncManager.getNowMs() else System.currentTimeMillis())
                if (waitMs <= 0L) {
                    Timber.w("SYNC: Synchronized playAt already passed by ${-waitMs}ms, playing immediately")
                } else {
                    Timber.w("SYNC: \ud83c\udfaf Precision wait for ${waitMs}ms until synchronized playAt=$playAt")
                    delay(waitMs)
                    Timber.w("SYNC: \ud83c\udfaf Precision play time reached!")
                }
            }

            // The started item's id is published and the zone is marked busy.
            progressState.value = item.id
            busyState.value = true
            // A pending scheduled start is dropped, since this call is the start.
            scheduledStartJob?.cancel()
            scheduledStartJob = null

            val isVideo = item.mimeType?.startsWith("video/") == true
            Timber.d("SYNC: WebSocket command - isVideo=$isVideo, resetting timer for sync")

            if (!isVideo) {
                Timber.d("SYNC: Resetting image timer to 0 for synchronization: ${item.title}")
                val durationMs = (item.duration ?: 10) * 1000L
                contentState.value = PlaybackState.Playing(item.id, 0L, durationMs)
                Timber.d("SYNC: Set state to Playing for HTML package/image: ${item.title}")
                // The advance is measured from playAt. Example: a 10 s item with playAt T,
                // computed at T + 200, advances in 9800 ms; with playAt 0 it gets the full 10 000
                // ms.
                val timerDelay = if (playAt > 0L) {
                    max(0L, playAt + durationMs - currentTimeMs())
                } else {
                    durationMs
                }
                // The previous timer is cancelled so only one next() is pending per zone.
                timerJob?.cancel()
                timerItemId = item.id
                contentStartTime = System.currentTimeMillis()
                timerJob = scope.launch {
                    delay(timerDelay)
                    next()
                }
                startProgressUpdates(timerDelay)
            } else {
                // Start the video on the main thread; this part must not be cancelled
                withContext(Dispatchers.Main + NonCancellable) {
                    // NonCancellable lets the start finish even if the command's coroutine is
                    // cancelled.
                    play()
                }

                val durationMs = (item.duration ?: 10) * 1000L
                // A repeated command keeps the running countdown rather than restarting it.
                if (timerItemId == item.id && timerJob?.isActive == true) {
                    Timber.d("SYNC: Timer already running for ${item.title}, ignoring duplicate play command")
                } else {
                    val timerDelay = max(0L, if (playAt > 0L) playAt + durationMs - currentTimeMs() else durationMs)
                    Timber.d("SYNC: Starting video timer for advancement: ${item.title} (delay=${timerDelay}ms, base=${durationMs}ms)")
                    timerJob?.cancel()
                    timerItemId = item.id
                    contentStartTime = System.currentTimeMillis()
                    timerJob = scope.launch {
                        delay(timerDelay)
                        next()
                    }
                    startProgressUpdates(timerDelay)
                }
            }

            // Videos report their start once frames play; other items report it now.
            if (isVideo) {
                currentVideoId = item.id
            } else {
                proofOfPlayTracker.trackContentStarted(zone.id, item)
            }
            Timber.d("SYNC: Multiscreen content started: ${item.title}")
            Result.success(Unit)
        } catch (e: Exception) {
            Timber.e(e, "SYNC: Failed to play multiscreen content")
            Result.failure(e)
        }
    }

    /**
     * Publishes the busy flag.
     */
    fun observeBusy(): StateFlow<Boolean> {
        return busyFlow
    }

    /** True on devices with less than 3 GB total or less than 512 MB available RAM */
    internal fun isLowRamDevice(): Boolean {
        // Computed fresh on every call, so the answer can change as memory frees or fills.
        // Example: a 4096 MB device counts as low while less than 512 MB is available.
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        val info = android.app.ActivityManager.MemoryInfo()
        am.getMemoryInfo(info)
        val totalMb = info.totalMem / (1024 * 1024)
        val availMb = info.availMem / (1024 * 1024)
        val isLow = totalMb < 3072 || availMb < 512
        if (isLow) AppLogger.d("Low-RAM device detected: total=${totalMb}MB, avail=${availMb}MB")
        return isLow
    }

    internal fun loadItemAt(idx: Int) {
        // An index out of range is logged and ignored, so the current item keeps playing.
        if (idx < 0 || idx >= contentItems.size) {
            AppLogger.w("Invalid content index: $idx")
            return
        }

        // Cleared for each load; fragileStallWatchdog reads it when deciding whether playback is
        // expected.
        initialized = false

        val item = contentItems[idx]
        AppLogger.d("loadContentItem: ${item.title}, isMultiscreen=${item.isMultiscreen}, isPrimary=${multiscreenContentHandler.isSocketFlagSet()}")
        // Each load starts in Loading; the branch below moves it to Ready, Downloading or Error.
        contentState.value = PlaybackState.Loading(item.id)

        when (item.type) {
            ContentItemType.PLAYLIST -> {
                // A PLAYLIST item only gets the Loading state.
                AppLogger.d("Playlist expansion not yet implemented")
            }

            ContentItemType.MEDIA -> {
                loadMediaItem(item)
            }

            ContentItemType.ADVERT -> {
                currentItemFlow.value = item
                contentState.value = PlaybackState.Ready(item.id)
                AppLogger.d("Loaded advert item: ${item.title}, duration=${item.duration}s")
                // The video players are silenced 600 ms later, giving the advert time to appear.
                scope.launch { performAdvertLoadImpl() }

                timerJob?.cancel()
                val baseDuration = (item.duration ?: 10) * 1000L  // Default to 10 seconds if null
                val dynamicDurationMs = Ref.LongRef()
                // The duration is held in a Ref so the coroutine below reads the same value.
                dynamicDurationMs.element = baseDuration

                // If the next item is multiscreen, align duration with server schedule
                val nextIdx = (contentItems.indexOf(item) + 1) % contentItems.size
                val nextItem = contentItems.getOrNull(nextIdx)

                if (nextItem?.isMultiscreen == true && !nextItem.scheduledTimes.isNullOrEmpty()) {
                    val now = if (ntpSyncManager.hasOffset) ntpSyncManager.getNowMs() else System.currentTimeMillis()

                    // First scheduled time that lies in the future
                    val futureScheduledTime = nextItem.scheduledTimes.firstOrNull { it.scheduledStartUnixMs > now }

                    if (futureScheduledTime != null) {
                        val actualStartTime = futureScheduledTime.scheduledStartUnixMs
                        // Example: a 10 000 ms advert, with the next multiscreen slot 12 000 ms
                        // away, leaves a gap of 2000 ms, under 3000, so the advert runs 12 000 ms
                        // to meet it.
                        val timeUntilStart = actualStartTime - (now + baseDuration)

                        if (timeUntilStart > 0 && timeUntilStart < 3_000L) {  // 3 second tolerance
                            dynamicDurationMs.element = baseDuration + timeUntilStart
                            AppLogger.d("Aligned duration with server schedule: ${dynamicDurationMs.element}ms (base: $baseDuration, server offset: ${timeUntilStart}ms)")
                        } else {
                            AppLogger.d("Using base duration - server schedule too far: ${timeUntilStart}ms")
                        }
                    } else {
                        AppLogger.d("No future scheduled time found for multiscreen content")
                    }
                }

                AppLogger.d("Timer duration for ${item.title}: ${dynamicDurationMs.element}ms (base: $baseDuration, next is multiscreen: ${nextItem?.isMultiscreen})")

                // If the next item is HTML/web-page, call next() early before the timer ends
                val earlyAdvanceMs = if (nextItem?.type == ContentItemType.HTML_PACKAGE || nextItem?.type == ContentItemType.WEB_PAGE) {
                    2_000L  // Call next() 2 seconds early
                } else {
                    0L
                }
                if (earlyAdvanceMs > 0) {
                    AppLogger.d("Next item is HTML/web-page, will call next() early at T-${earlyAdvanceMs}ms")
                }

                contentStartTime = System.currentTimeMillis()
                val earlyAdvanceFired = Ref.BooleanRef()
                timerJob = scope.launch { advertItemLoadCoroutine(
                    earlyAdvanceMs,
                    dynamicDurationMs,
                    earlyAdvanceFired,
                    item
                ) }
                // The pre-trigger uses the aligned duration, known at this point.
                startPreTrigger(dynamicDurationMs.element)
            }

            ContentItemType.HTML_PACKAGE -> run html@{
                // Resolve LOCAL HTML path — download if not cached
                val contentId = item.contentId ?: item.id
                // An item without a local path is resolved against the package folder under its
                // content id, or under its own id when it has none.
                val path = item.localHtmlPath
                    ?: htmlPackageManager.resolveFilePath(contentId, item.indexPath)
                if (path != null) {
                    // Attach resolved local path into item so the cached file can be found
                    val resolvedItem = item.copy(localHtmlPath = path)
                    currentItemFlow.value = resolvedItem
                    contentState.value = PlaybackState.Ready(resolvedItem.id)
                    AppLogger.d("Loaded HTML package item: ${resolvedItem.title}, duration=${resolvedItem.duration}s, localHtmlPath=$path")

                    // Multiscreen HTML waits for its synchronized start: the players are silenced,
                    // and on isAllwinnerSoc() devices the main player is stopped and cleared as
                    // well.
                    if (item.isMultiscreen) {
                        scope.launch { htmlPackageLoadCoroutine() }
                        if (isAllwinnerSoc()) {
                            scope.launch { loadHtmlPackageJob(item) }
                        }
                        errorState.value = true
                        handleMultiscreenHtml(resolvedItem)

                        // PRIMARY without a scheduled start job or pre-trigger starts the block itself
                        val triggerAlreadySetup = activeItemId == resolvedItem.id
                        if (multiscreenContentHandler.isSocketFlagSet()) {
                            // A primary with no pending start and no pre-trigger registration
                            // schedules its own start 1 s after load.
                            if (scheduledStartJob?.isActive != true && !triggerAlreadySetup) {
                                AppLogger.w("SYNC: PRIMARY has no scheduled start for ${resolvedItem.title} — bootstrapping fallback start")
                                scope.launch { startWebPageTimerAfterLoad(resolvedItem) }
                                return@html
                            }
                        }
                        if (triggerAlreadySetup) {
                            AppLogger.d("SYNC: PRIMARY HTML pre-trigger already setup for ${resolvedItem.title} — skipping fallback start")
                        }
                        // Multiscreen HTML gets no content timer here; its timer comes with the
                        // synchronized start.
                        return@html  // HTML plays immediately — no image timer
                    }
                } else {
                    // HTML not in local cache — try downloading on demand
                    val htmlUrl = item.url
                    // A package that was not cached is downloaded now and shown once extracted;
                    // the zone shows Downloading meanwhile.
                    if (!htmlUrl.isNullOrEmpty()) {
                        AppLogger.d("HTML package not cached, downloading on-demand: ${item.title}, url=$htmlUrl")
                        scope.launch { resetPlayerJob() }
                        timerJob?.cancel()
                        contentState.value = PlaybackState.Downloading(0f, "Downloading: ${item.title}", htmlUrl)
                        scope.launch { htmlPackageItemLoader(item, contentId) }
                        return@html
                    } else {
                        AppLogger.w("HTML package has no URL: ${item.title}")
                        // With no URL the item is still shown, Ready, and gets its timer below.
                        currentItemFlow.value = item
                        contentState.value = PlaybackState.Ready(item.id)
                    }
                }
                // Stop ExoPlayer — HTML items use the HTML engine, not ExoPlayer.
                scope.launch { resetPlayerJob() }
                timerJob?.cancel()
                // The timer, 30 s when the duration is unset, drives the advance of single-screen
                // HTML.
                startContentTimer(item)
            }

            ContentItemType.WEB_PAGE -> {
                loadWebPageItem(item)
            }
        }
        // Update next content for crossfade, splash screen, and WebView prefill
        val nextIdx = (currentIndex.value + 1) % contentItems.size.coerceAtLeast(1)
        val nextItem = contentItems.getOrNull(nextIdx)
        nextItemState.value = nextItem
        AppLogger.d("nextContent updated: ${nextItemState.value?.title} (index $nextIdx)")
    }


    /**
     * Shows an image directly, or a video through one of three paths, fastest first: already
     * prepared in the main player, swapped in from the preload player, or prepared from cache or
     * network. Any exception sets Error for the item, which playCurrentItem turns into a skip.
     */
    private fun loadMediaItem(item: ZoneContentItem) {
        try {
            AppLogger.d("loadMediaItem: ${item.title}, hasPreload=$hasPreload")

            currentItemFlow.value = item

            // Cancel any existing timer so old image timers don't fire
            timerJob?.cancel()

            val isImage = item.mimeType?.startsWith("image/") == true
            if (isImage) {
                contentState.value = PlaybackState.Ready(item.id)
                AppLogger.d("Loaded image: ${item.title}, duration=${item.duration}s")

                // Images with scheduled times use scheduled triggers, not a fixed duration
                val hasScheduledTime = item.scheduledTime != null || !item.scheduledTimes.isNullOrEmpty()

                // Start the image timer (skipped for multiscreen and scheduled images)
                if (!item.isMultiscreen && !hasScheduledTime) {
                    item.duration?.let { durationSeconds ->
                        timerJob?.cancel()
                        timerItemId = item.id
                        contentStartTime = System.currentTimeMillis()
                        val durationMs = durationSeconds * 1000L
                        // The item advances after its duration, with the pre-trigger 4 s earlier.
                        timerJob = scope.launch { videoDurationCoroutine(
                            durationMs,
                            durationSeconds,
                            item
                        ) }
                        AppLogger.d("Started timer: ${durationSeconds}s for ${item.title}")

                        startPreTrigger(durationMs)
                    }
                }

                // PRELOAD: Buffer next video if upcoming
                val nextIdx = (currentIndex.value + 1) % contentItems.size
                val nextItem = contentItems.getOrNull(nextIdx)
                // When a non-multiscreen image is followed by a video, that video is prepared now:
                // through preloadNextContent on isAllwinnerSoc() devices, otherwise straight into
                // the main player behind the image.
                if (nextItem?.mimeType?.startsWith("video/") == true && !item.isMultiscreen) {
                    if (isAllwinnerSoc()) {
                        outgoingPrepared = false
                        AppLogger.d("Fragile-decoder: pre-creating fresh player for next video during image: ${nextItem.title}")
                        preloadNextContent()
                    } else {
                        preloadNextVideo(nextItem)
                    }
                } else if (item.isMultiscreen) {
                    outgoingPrepared = false
                    // On isAllwinnerSoc() devices the player is detached and silenced first, then
                    // recreated to free the decoder while the image is shown.
                    if (isAllwinnerSoc()) {
                        // Fragile decoder: detach + pause + silence before the coroutine fires
                        player?.let { detachListener(it) }
                        player?.pause()
                        player?.volume = 0f
                        scope.launch { mediaItemImageCoroutine(item) }
                    } else {
                        player?.pause()
                    }
                } else {
                    outgoingPrepared = false
                    if (isAllwinnerSoc()) {
                        // Fragile decoder: detach, pause and mute only
                        player?.let { detachListener(it) }
                        player?.pause()
                        player?.volume = 0f
                        scope.launch { noNextVideoCoroutine(item) }
                    } else {
                        // Without a following video, the main player is silenced and rewound.
                        player?.pause()
                        player?.volume = 0f
                        player?.seekTo(0)
                    }
                }

                // Reset the preload (crossfade) player as well
                preloadPlayer?.pause()
                preloadPlayer?.volume = 0f
                preloadPlayer?.seekTo(0)
                return
            } else {
                AppLogger.d("Loading video: ${item.title}, videoPreloadedInMainPlayer=$outgoingPrepared, hasPreload=$hasPreload")

                if (outgoingPrepared) {
                    // Video already fully loaded in main player
                    AppLogger.d("Video already preloaded in main player, using preloaded video: ${item.title}")
                    // The video is already prepared, so buffering is shown as Ready.
                    isPreparing = true

                    // Seek to beginning if video is not at start
                    val currentPosition = player?.currentPosition ?: 0L
                    // The video is rewound if it drifted more than 100 ms from the start.
                    if (currentPosition > 100) {
                        AppLogger.d("Preloaded video at ${currentPosition}ms, seeking to 0: ${item.title}")
                        player?.seekTo(0)
                    }

                    // Ensure player is NOT playing yet (prepared but paused at frame 0)
                    player?.playWhenReady = false
                    player?.pause()

                    contentState.value = PlaybackState.Ready(item.id)
                    // The flag is used up so the next video is prepared normally.
                    outgoingPrepared = false  // Consume the preloaded flag
                } else if (hasPreload && preloadPlayer != null) {
                    // CROSSFADE: Swap to the preloaded player instead of creating a new one
                    AppLogger.d("Swapping to preloaded video: ${item.title}")
                    // Only the new active player keeps a listener; events from the old one are
                    // ignored.
                    player?.let { detachListener(it) }
                    preloadPlayer?.let { attachListener(it) }

                    // Swap players
                    val oldPlayer = player
                    player = preloadPlayer
                    activePlayerState.value = player

                    // The preloaded video is now active, so no preload is held any more.
                    hasPreload = false
                    AppLogger.d("CROSSFADE: Reset hasPreload=false after swap")
                    isPreparing = true

                    if (fragileSingleView) {
                        // Single-view: release the old player so only one player stays alive
                        oldPlayer?.release()
                        preloadPlayer = null
                        preloadPlayerState.value = null
                        playerReleased = true
                        AppLogger.d("Fragile single-view: released old exoPlayer after swap")
                    } else {
                        // Reuse the old player as the preload slot with its last frame intact
                        preloadPlayer = oldPlayer
                        preloadPlayerState.value = oldPlayer
                        AppLogger.d("Old player retained as preload slot with last frame intact")
                    }

                    val currentPosition = player?.currentPosition ?: 0L
                    if (currentPosition > 100) {
                        AppLogger.d("Swapped video at ${currentPosition}ms, seeking to 0: ${item.title}")
                        player?.seekTo(0)
                    }
                    player?.pause()
                    player?.playWhenReady = false

                    // Unmute the swapped video player
                    player?.volume = 1f
                    player?.playWhenReady = false

                    val currentPosition2 = player?.currentPosition ?: 0L
                    AppLogger.d("Video swapped, current position: ${currentPosition2}ms")
                    contentState.value = PlaybackState.Ready(item.id)
                    AppLogger.d("Video ready instantly (preloaded): ${item.title}")

                    // Manually trigger READY state handling since no ExoPlayer event will fire
                    handlePlaybackStateChange(Player.STATE_READY)
                } else {
                    // Load from cache when a valid file exists, otherwise stream
                    val url = item.url ?: ""
                    val cachedFile = videoCacheManager.findCachedFile(url, true)
                    // Only a file of more than 100 bytes counts as cached.
                    val isCached = cachedFile?.exists() == true && cachedFile.length() > 100

                    // Only a cached video has its buffering shown as Ready; a streamed one shows
                    // Buffering.
                    isPreparing = isCached

                    val mediaItem = when {
                        isCached -> {
                            AppLogger.d("Loading video from cache: ${item.title} (${cachedFile!!.length()} bytes)")
                            MediaItem.fromUri(cachedFile.toURI().toString())
                        }
                        cachedFile != null -> {
                            AppLogger.w("Cache file invalid or missing, streaming from network: ${item.title}")
                            MediaItem.fromUri(url)
                        }
                        else -> {
                            AppLogger.d("Streaming video from network: ${item.title}")
                            MediaItem.fromUri(url)
                        }
                    }

                    player?.setMediaItem(mediaItem)
                    player?.prepare()
                    player?.playWhenReady = false
                    player?.volume = 1f  // Production mode — audio enabled
                    player?.seekTo(0)

                    val itemDurationForLog = item.duration
                    AppLogger.d("Loading video: ${item.title}, duration=${itemDurationForLog}s, cached=$isCached")
                    // If no READY event comes, the item is forced to Ready after 5 s.
                    scope.launch { forceReadyIfStuckLoading(item) }
                }
            }

            // Arms the stall watchdog on devices where isAmlogicSoc() is true.
            prepareVideo(item)

            // The next item is prepared while this one plays.
            preloadNextContent()

        } catch (e: Exception) {
            AppLogger.e(e, "Failed to load media item ${item.id}")
            val message = e.message ?: "Unknown error"
            // The Error state stops playCurrentItem from starting the item, and the playlist moves
            // on.
            contentState.value = PlaybackState.Error(item.id, LoaderError.LoadError(message))
        }
    }

    /** Timer-based advance: video duration timer fired in synced mode.
     *  Guard: if pre-trigger already started advance to a different item, skip duplicate. */
    private suspend fun durationAdvanceCoroutine(
        durationMs: Long,
        loopMs: Long,
        item: ZoneContentItem
    ) {
        // Zero or negative durations advance without waiting.
        if (durationMs > 0) {
            delay(durationMs)
        }

        // If pre-trigger already started advance to a DIFFERENT item,
        // skip duplicate advance.
        if (activeItemId != null && activeItemId != item.id) {
            val trigger = advertJob
            if (trigger != null && trigger.isActive) {
                AppLogger.logger.w("SYNC: Video duration timer fired but pre-trigger already active for next item - letting pre-trigger handle advance: ${item.title}")
                contentStartTime = null
                timerItemId = null
                return
            }
        }

        AppLogger.logger.d("SYNC: Video duration expired, advancing: ${item.title}")
        contentStartTime = null
        timerItemId = null
        // Single-item video — loop the same item
        if (contentItems.size == 1) {
            startLoopResync(item, loopMs)
            return
        }
        // Reset repeat mode on Main.
        withContext(Dispatchers.Main) {
            repeatResetCoroutine()
        }
        // Keep the state value across the reset.
        val savedState = contentState.value
        // stopPlayback(false) resets the state to Idle; the earlier state is put back before
        // next(), so the change starts from it.
        stopPlayback(false)
        // The state is restored after stopPlayback and before next().
        contentState.value = savedState
        next()
    }

    /** Reset repeat mode on Main thread for non-seamless transitions. */
    private suspend fun repeatResetCoroutine() {
        // Looping is turned off on the main thread before the change.
        player?.repeatMode = Player.REPEAT_MODE_OFF
    }

    /** Start entire playlist after cancellation. */
    private suspend fun playlistStartCoroutine2() {
        // Starts from the first item that is due and not blocked, rather than from the saved
        // index, and does not save the index. Live-only items passed over while offline are
        // reported; items not yet due are passed over silently, and if none qualifies, index 0 is
        // used.
        if (contentItems.isEmpty()) return

        AppLogger.logger.i("Starting playlist with ${contentItems.size} items (after cancellation) using timestamp-based playback")

        // First item that is neither skipped nor pending; pending items before it are registered.
        var firstIndex = 0
        for ((index, item) in contentItems.withIndex()) {
            if (!isScheduledNow(item)) {
                if (!isBlockedByLiveOnly(item)) {
                    firstIndex = index
                    break
                }
                trackProofOfPlay(item)
            }
        }
        currentIndex.value = firstIndex

        loadItemAt(firstIndex)

        preloadNextContent()

        // The first item starts through playAtScheduledTime, which waits for its slot if it has
        // one.
        playAtScheduledTime()

        startScheduledItemMonitor()

        refreshZoneActiveState()
    }

    /** Timer-based advance for image items in synced mode.
     *  Guard: if pre-trigger already started advance to a different item, skip duplicate. */
    private suspend fun imageDurationCoroutine(
        durationMs: Long,
        item: ZoneContentItem
    ) {
        // Zero or negative durations advance without waiting.
        if (durationMs > 0) {
            delay(durationMs)
        }

        // If pre-trigger already started advance to a DIFFERENT item,
        // skip duplicate advance.
        if (activeItemId != null && activeItemId != item.id) {
            val trigger = advertJob
            if (trigger != null && trigger.isActive) {
                AppLogger.logger.w("SYNC: Image duration timer fired but pre-trigger already active for next item - letting pre-trigger handle advance: ${item.title}")
                contentStartTime = null
                timerItemId = null
                return
            }
        }

        AppLogger.logger.d("SYNC: Synchronized image duration expired, advancing: ${item.title}")
        contentStartTime = null
        timerItemId = null

        next()
    }

    /** Duration timer: wait, then advance. */
    private suspend fun videoDurationCoroutine(
        durationMs: Long,
        durationSeconds: Int,
        item: ZoneContentItem
    ) {
        // Used by loadMediaItem for image items: it waits the full duration, then advances.
        delay(durationMs)
        AppLogger.logger.d("Duration expired (${durationSeconds}s), advancing: ${item.title}")
        next()
    }

    /** Set image in MediaItem mode */
    private suspend fun mediaItemImageCoroutine(item: ZoneContentItem) {
        // Recreate the player on the main thread.
        withContext(Dispatchers.Main) {
            fragileImageDecoderCoroutine(item)
        }
    }

    /** Recreates the player to free the decoder for a multiscreen image. */
    private suspend fun fragileImageDecoderCoroutine(item: ZoneContentItem) {
        // Recreating the player frees the decoder while a multiscreen image is shown.
        recreatePlayer("fragile-decoder multiscreen image — freeing decoder: ${item.title}")
    }

    /** Seek to the schedule position and start playback. */
    private suspend fun scheduleSeekPlayCoroutine(seekMs: Long, item: ZoneContentItem) {
        player?.let {
            // Example: offset 5000 seeks to 5000; offset 50 with the player at 3000 rewinds to 0;
            // offset 50 with the player at 80 does not seek.
            if (seekMs > 100) {
                it.seekTo(seekMs)
                AppLogger.logger.d("SCHEDULE-SYNC: Seeked video to ${seekMs}ms for '${item.title}'")
            } else if (it.currentPosition > 100) {
                it.seekTo(0)
            }
            it.playWhenReady = true
            it.play()
        }
    }

    /** Recreate the player when no video follows the image. */
    private suspend fun noNextVideoCoroutine(item: ZoneContentItem) {
        // Recreate the player on the main thread.
        withContext(Dispatchers.Main) {
            // The player is recreated on the main thread, taking about 2.3 s.
            fragileNoNextVideoCoroutine(item)
        }
    }

    private suspend fun fragileNoNextVideoCoroutine(item: ZoneContentItem) {
        // Recreating the player frees the decoder while an image with no video after it is shown.
        recreatePlayer("fragile-decoder no-next-video after image: ${item.title}")
    }

    /** Timer expired: advance to next content */
    private suspend fun scheduleTimerCoroutine(remainingMs: Long, item: ZoneContentItem) {
        delay(remainingMs)
        AppLogger.logger.d("SCHEDULE-SYNC: Timer expired for '${item.title}', advancing with re-derivation")
        contentStartTime = null
        timerItemId = null
        // Cleared, so the next item can be started again by a play command.
        fallbackPlayed = false
        // advanceSynced keeps schedule sync by working out the next position from the anchor.
        advanceSynced()
    }

    private suspend fun advertItemLoadCoroutine(
        advertDelayMs: Long,
        durationRef: Ref.LongRef,
        completedFlag: Ref.BooleanRef,
        item: ZoneContentItem
    ) {
        Timber.d("Preloading next item at timer start")
        // The next item is prepared as the timer starts.
        preloadNextContent()
        val remainingMs = durationRef.element
        // Example: a 12 000 ms item followed by HTML waits 10 000 ms, calls next(), then waits the
        // last 2000 ms without advancing again; with no early advance it waits the full 12 000 ms,
        // then calls next().
        if (advertDelayMs > 0 && remainingMs > advertDelayMs) {
            delay(remainingMs - advertDelayMs)
            Timber.d("Calling next() early for HTML loading")
            next()
            completedFlag.element = true
            delay(advertDelayMs)
        } else {
            delay(remainingMs)
        }
        if (!completedFlag.element) {
            Timber.d("Item duration expired (${item.duration}s), advancing to next")
            contentStartTime = null
            next()
        } else if (completedFlag.element) {
            Timber.d("Item duration expired, next() already called early")
            contentStartTime = null
        } else {
            Timber.d("Item duration expired but multiscreen pending, not advancing")
            contentStartTime = null
        }
    }

    // After a short delay, pause, mute and rewind both players
    private suspend fun performAdvertLoadImpl() {
        // Runs 600 ms after the advert appears, then silences and rewinds both players.
        delay(600L)
        val primary: Player? = player
        primary?.pause()
        player?.volume = 0.0f
        player?.seekTo(0L)
        preloadPlayer?.pause()
        preloadPlayer?.volume = 0.0f
        preloadPlayer?.seekTo(0L)
    }

    private suspend fun bufferingTimeoutReporter(item: ZoneContentItem?) {
        // A player that is still buffering after the wait is reported as stuck.
        delay(10000L)
        // The check reads whichever player is current after 10 s, which can be a newer one than
        // the player that buffered.
        if (player?.playbackState == Player.STATE_BUFFERING) {
          val error = Exception("Video stuck in BUFFERING state for 10 seconds: ${item?.title}")
          Timber.e(error, "Buffering timeout detected")
          errorLogCaptureService.captureError(
            error,
            "buffering_timeout",
            "Zone: ${zone.id}, Content: ${item?.title}, Buffered: ${player?.bufferedPercentage}%",
            true,
          )
        }
    }

    private suspend fun unexpectedIdleReporter(originalError: Exception, item: ZoneContentItem) {
        // The original exception is captured together with the zone state at the time of capture.
        errorLogCaptureService.captureError(
          originalError,
          "unexpected_idle",
          "Zone: ${zone.id}, Content: ${item.title}, Previous state: ${contentState.value}",
          true,
        )
    }

    private suspend fun playerErrorHandler(item: ZoneContentItem?, error: PlaybackException) {
        try {
          // The recovery runs on the main thread and cannot be cancelled, so it never leaves the
          // zone with no player.
          withContext(Dispatchers.Main + NonCancellable) {
            decoderRecoveryTask(item)
          }
        } catch (recoveryError: Exception) {
          Timber.e(recoveryError, "Decoder error recovery failed for zone ${zone.id}")
          // If recovery itself fails, the zone shows a decoder error for the item.
          contentState.value =
            PlaybackState.Error(
              item?.id,
              LoaderError.DecoderError(error.message ?: "Playback error"),
            )
        }
    }

    private suspend fun playerErrorReporter(error: PlaybackException, item: ZoneContentItem?) {
        // The report carries the retry count already raised for this attempt.
        errorLogCaptureService.captureError(
          error,
          "player_error",
          "Zone: ${zone.id}, Content: ${item?.title}, RetryCount: ${decoderRetryCount}",
        )
    }

    private suspend fun decoderRecoveryTask(item: ZoneContentItem?) {
        // Recovery releases every player before creating a new one, so the decoder is free when
        // the new player asks for it.
        releaseOutgoingPlayer("decoder error recovery")

        // Both the preload and the active player are released before a new one is created.
        preloadPlayer?.let { oldPreloadPlayer ->
          Timber.d("Decoder error recovery: releasing preload player to free decoder for zone ${zone.id}")
          detachListener(oldPreloadPlayer)
          oldPreloadPlayer.release()
        }
        preloadPlayer = null
        preloadPlayerState.value = null

        activePlayerState.value = null
        // The flow is cleared and the view gets 100 ms to let go of the surface before the
        // release.
        delay(100)

        player?.let { detachListener(it) }
        player?.release()

        // About 1.3 s passes in total between release and creation, giving the decoder time to be
        // freed.
        delay(1000)
        System.gc()
        delay(200)

        val codecCapabilities =
          codecCapabilitiesCollector.getCapabilities()
        // Only a new main player is made; later preload paths recreate a preload player where the
        // device allows it.
        val newPlayer = MediaPlayerFactory.createPlayer(context, ready, codecCapabilities)

        attachListener(newPlayer)

        player = newPlayer
        activePlayerState.value = newPlayer

        Timber.i("Decoder error recovery: Player recreated for zone ${zone.id}")

        // Without an item to resume, recovery stops once the player is replaced.
        val currentContent = item ?: return
        loadItemAt(currentIndex.value)
        // Multiscreen items resume after a short delay; other items are played again.
        if (currentContent.isMultiscreen) {
          // The multiscreen start state is reset, so the item can start again without a new
          // command.
          setZoneResized(false)
          errorState.value = false
          activeItemId = null
          Timber.i("Decoder error recovery: Player recreated, re-playing multiscreen content immediately for ${currentContent.title}")
          scope.launch { multiscreenResumer(currentContent) }
        } else {
          // Any other item is started again through play().
          play()
          Timber.i("Decoder error recovery: Player recreated and playing ${currentContent.title}")
        }
    }

    private suspend fun multiscreenResumer(item: ZoneContentItem) {
        delay(500)
        // Resumes with playAt 0 only if the item is still shown and nothing else has started it.
        if (currentItemFlow.value?.id == item.id && !multiscreenPlayStarted) {
          playMultiscreenContent(0L)
        }
    }

    /**
     * Reports a video whose resolution exceeds the device's maximum supported resolution.
     */
    private suspend fun resolutionCheckCoroutine(
        width: Int,
        height: Int,
        maxResolution: CodecCapabilityProbe.DeviceCodecCapabilities,
        item: ZoneContentItem
    ) {
        // Reports the video's size next to the device maximum, for skipped items.
        val exception = Exception(
                        "Video ${width}x${height} exceeds device max ${maxResolution.maxVideoWidth}x${maxResolution.maxVideoHeight}"
                    )
        errorLogCaptureService.captureError(exception, "video_capability_exceeded",
            "Zone: ${zone.id}, " +
            "Content: ${item.title}, " +
            "Resolution: ${width}x${height}, " +
            "DeviceMax: ${maxResolution.maxVideoWidth}x${maxResolution.maxVideoHeight}"
        )
    }

    /**
     * Fragile-device recovery: 3.5 s after play, if the current video is still not playing,
     * reports the stall once per item and re-primes the player with a fresh media item.
     */
    private suspend fun fragileStallWatchdog(item: ZoneContentItem, itemId: String) {
        delay(3500)
        // The watchdog ends if the item changed, was already re-primed, is playing, or no playback
        // is expected yet, because no timer belongs to the item and it is not initialized.
        if (currentItemFlow.value?.id != itemId) return
        if (contentKey == itemId) return
        if (player?.isPlaying == true) return
        val expectingPlayback = timerItemId == itemId || initialized
        if (!expectingPlayback) return
        // The item id is claimed before recovery, so the recovery runs only once per item.
        contentKey = itemId
        AppLogger.w("FRAGILE-STALL: Video '${item.title}' not rendering after play — forcing codec reset")
        errorLogCaptureService.captureError(
            Exception("Video stalled on frozen first frame (fragile decoder): ${item.title}"),
            "video_freeze_recovery",
            "Zone: ${zone.id}, Content: ${item.title}, playWhenReady=${player?.playWhenReady}, playerState=${player?.playbackState}",
            true,
        )
        // The re-prime runs on the main thread and cannot be cancelled; the item is checked again
        // first, because capturing the error may have suspended.
        withContext(Dispatchers.Main + NonCancellable) {
            if (currentItemFlow.value?.id != itemId) return@withContext
            val url = item.url ?: return@withContext
            val cached = videoCacheManager.findCachedFile(url, true)
            val mediaItem = if (cached != null && cached.exists() && cached.length() > 100)
                MediaItem.fromUri(cached.toURI().toString()) else MediaItem.fromUri(url)
            player?.setMediaItem(mediaItem)
            // playWhenReady is set before prepare, so the video starts as soon as it is ready.
            player?.playWhenReady = true
            player?.prepare()
            player?.play()
        }
    }

    private suspend fun htmlPackageItemLoader(item: ZoneContentItem, contentHash: String) {
        // The package is downloaded and extracted on the IO dispatcher.
        val result = withContext(Dispatchers.IO) {
            htmlPackageManager.downloadAndExtract(
                item.url,
                contentHash,
                item.indexPath,
                item.version,
                null
            )
        }

        result.onSuccess { localDirectory ->
            AppLogger.d("On-demand HTML package ready: ${item.title} -> $localDirectory")

            val updatedItem = item.copy(localHtmlPath = localDirectory)

            val itemsList = contentItems.toMutableList()
            // Only the entry with the same id is replaced; if the item is no longer in the list,
            // the list stays unchanged.
            val idx = itemsList.indexOfFirst { it.id == item.id }
            if (idx >= 0) {
                itemsList[idx] = updatedItem
            }
            contentItems = itemsList

            currentItemFlow.value = updatedItem
            contentState.value = PlaybackState.Ready(updatedItem.id)

            // Multiscreen HTML is silenced and waits for its synchronized start behind the
            // timeout.
            if (item.isMultiscreen) {
                withContext(Dispatchers.Main + NonCancellable) {
                    player?.pause()
                    player?.volume = 0f
                }
                errorState.value = true
                armPlayTimeout(updatedItem)
            } else {
                // Only HTML without scheduled slots gets a duration timer.
                if (item.scheduledTime == null && (item.scheduledTimes == null || item.scheduledTimes.isEmpty())) {
                    startContentTimer(item)
                }
            }
        }.onFailure { e ->
            AppLogger.e(e, "Failed to download HTML package on-demand: ${item.title}")

            // On failure the item is still shown, without a local path, and advances after its
            // duration.
            currentItemFlow.value = item
            contentState.value = PlaybackState.Ready(item.id)
            startContentTimer(item)
        }
    }

    private suspend fun htmlPackageLoadCoroutine() {
        // Runs 300 ms after a multiscreen HTML item loads.
        delay (300L)

        withContext (Dispatchers.Main + NonCancellable) {

            player?.pause()
            player?.volume = 0f

            // On Allwinner devices, release the preload player for HTML packages to free decoder memory.
            val currentPreloadPlayer = preloadPlayer
            // On isAllwinnerSoc() devices the preload player is released to free decoder memory;
            // elsewhere it is only silenced.
            if (isAllwinnerSoc() && currentPreloadPlayer != null) {
                currentPreloadPlayer.stop()
                preloadPlayer?.clearMediaItems()
                preloadPlayer?.let { detachListener(it) }
                preloadPlayer?.release()
                // Clearing the field, state and armed flag together stops later code from reusing
                // the released 
                preloadPlayer = null
                preloadPlayerState.value = null
                hasPreload = false
                Timber.d("Released preloadPlayer for HTML package on Allwinner device to free decoder memory")
            } else {
                preloadPlayer?.pause()
                preloadPlayer?.volume = 0f
            }
        }
    }

    /** Waits the given HTML [durationMs] then advances to the next content item. */
    private suspend fun htmlPackageTimer(durationMs: Long, item: ZoneContentItem) {
        // Waits the full duration, then advances.
        delay(durationMs)
        val duration = item.duration
        val title = item.title
        AppLogger.d("Timed content duration expired (${duration}s), advancing to next: $title")
        contentStartTime = null
        next()
    }

    /**
     * Stops and clears the ExoPlayer after a short delay when an HTML package item is shown.
     */
    private suspend fun loadHtmlPackageJob(item: ZoneContentItem) {
        // Runs 500 ms after the HTML item loads, then stops and clears the main player on the main
        // thread.
        delay(500)

        // Stop and clear ExoPlayer on the main thread
        withContext(Dispatchers.Main + NonCancellable) {
          player?.stop()
          player?.clearMediaItems()
          AppLogger.logger.d("Stopped and cleared ExoPlayer for HTML display on Allwinner device: ${item.title}")
        }
    }

    /**
     * SECONDARY safety net: after 3 s, if the multiscreen item is still current, starts playback.
     * A pending scheduled playAtMillis is honoured by waiting the remaining gap; one that is
     * stale by 5 s or more is discarded.
     */
    private suspend fun multiscreenPlayTimeout(item: ZoneContentItem) {
        delay(3000)
        val value = currentItemFlow.value
        // Does nothing if the item is no longer waiting, has changed, or is no longer multiscreen.
        if (!errorState.value || value == null) {
            return
        }
        if (value.id != item.id || !value.isMultiscreen) {
            return
        }
        val pending = playAtMillis
        // Example: a playAt 2000 ms ahead waits 2000 ms; one that passed 3000 ms ago plays now
        // with that playAt; one that passed 7000 ms ago is dropped, and the item plays with playAt
        // 0.
        val waitMs = if (pending != null && pending > 0L) pending else null
        val delayMs = if (waitMs != null) waitMs - currentTimeMs() else 0L
        if (waitMs == null) {
            AppLogger.w("SYNC: SECONDARY no play command for ${item.title} - playing immediately")
        } else if (delayMs > 0) {
            AppLogger.w("SYNC: SECONDARY waiting ${delayMs}ms for scheduled playAt of ${item.title}")
            delay(delayMs)
        } else if (-delayMs < 5000) {
            AppLogger.w("SYNC: SECONDARY playAt passed ${-delayMs}ms ago - playing ${item.title} now")
        } else {
            AppLogger.w("SYNC: SECONDARY playAt stale by ${-delayMs}ms - discarding for ${item.title}")
            playAtMillis = null
        }
        val playAt = playAtMillis ?: 0L
        // The start runs in its own coroutine, so a later armPlayTimeout cancelling this job
        // cannot cancel the start.
        scope.launch {
            playMultiscreenContent(playAt)
        }
    }

    /**
     * Waits [durationMs] (if positive) for non-multiscreen content, then advances, unless a
     * pre-trigger for another item is still active (in which case the pre-trigger handles it).
     */
    private suspend fun nextInternalTimer(durationMs: Long, item: ZoneContentItem) {
        // Zero or negative durations advance without waiting.
        if (durationMs > 0) delay(durationMs)
        val activeId = activeItemId
        val preTriggerJob = advertJob
        // A pre-trigger running for a different item performs the advance.
        val preTriggerFired = activeId != null && activeId != item.id && preTriggerJob != null && preTriggerJob.isActive
        if (preTriggerFired) {
            AppLogger.w("SYNC: Non-multiscreen absolute timer fired but pre-trigger already active - letting pre-trigger handle advance: ${item.title}")
            return
        }
        AppLogger.d("SYNC: Absolute duration timer expired for non-multiscreen item, advancing: ${item.title}")
        contentStartTime = null
        timerItemId = null
        next()
    }

    private suspend fun nonVideoStartLogger(item: ZoneContentItem?) {
        // Releases the outgoing player before non-video content starts.
        releaseOutgoingPlayer("starting non-video content: ${item?.title}")
    }

    /**
     * Waits while the player is showing the offline web page [item].
     *
     * - Stops as soon as the player is no longer on [item].
     * - Once the network is online again, reloads [item].
     * - While offline, advances to the start when there are other items,
     *   otherwise keeps waiting.
     */
    private suspend fun offlinePageAdvanceJob(item: ZoneContentItem) {
        // The first check comes 5 s after the page is shown.
        delay(5000)
        while (true) {
            val currentIdx = currentIndex.value
            // The loop ends once the shown item is no longer this page.
            if (currentIdx < 0 || currentIdx >= contentItems.size) return
            if (contentItems[currentIdx].id != item.id) return
            val online = networkConnectivityMonitor.onlineFlow.value
            if (online) {
                // loadWebPageItem cancels activeHandle, which is this job; the return right after
                // means nothing more runs here.
                loadWebPageItem(item)
                return
            }
            if (contentItems.size <= 1) {
                delay(5000) // single item: nothing to advance to, keep waiting
            } else {
                // The advance runs in its own coroutine, so it is not cancelled when the next web
                // page cancels activeHandle.
                scope.launch { next() }
                return
            }
        }
    }

    /**
     * Prepares the item's video in the preload player, paused and muted at 0. An existing player
     * is reused; on isAllwinnerSoc() or low-RAM devices nothing is preloaded; elsewhere a player
     * is created when more than one decoder is reported. Any failure clears both preload flags.
     */
    internal fun preTriggerPreload(item: ZoneContentItem) {
        try {
            val url = item.url ?: return

            // Check cache first
            val file = videoCacheManager.findCachedFile(url, true)
            // A file is used only if it exists and holds more than 100 bytes; otherwise the URL is
            // streamed.
            val mediaItem = if (file != null && file.exists() && file.length() > 100L) {
                AppLogger.d("SYNC: PRE-TRIGGER preloading primary video from cache: ${item.title}")
                MediaItem.fromUri(file.toURI().toString())
            } else {
                AppLogger.d("SYNC: PRE-TRIGGER preloading primary video from network: ${item.title}")
                MediaItem.fromUri(url)
            }

            // Reuse existing preloadPlayer if available, otherwise recreate it where possible.
            val existingPlayer = preloadPlayer
            if (existingPlayer != null) {
                // preloadPlayer still alive — just re-bind the new media item
                existingPlayer.stop()
                preloadPlayer?.clearMediaItems()
                preloadPlayer?.setMediaItem(mediaItem)
                preloadPlayer?.prepare()
                preloadPlayer?.playWhenReady = false
                preloadPlayer?.seekTo(0)
                preloadPlayer?.volume = 0f
                hasPreload = true
                AppLogger.d("SYNC: PRE-TRIGGER primary video preloaded in preloadPlayer: ${item.title}")
            } else if (ZonePlayerImpl.isAllwinnerSoc() || isLowRamDevice()) {
                // Low-RAM/Allwinner devices: skip preloading entirely.
                outgoingPrepared = false
                hasPreload = false
                AppLogger.d("SYNC: PRE-TRIGGER primary video NOT preloaded (low-RAM/Allwinner — avoiding buffer exhaustion): ${item.title}")
            } else {
                // preloadPlayer is null — recreate it when more than one decoder is available
                val maxDecodersRecreate = codecCapabilitiesCollector.getCapabilities().maxConcurrentDecoders
                if (maxDecodersRecreate > 1) {
                    AppLogger.w("SYNC: PRE-TRIGGER preloadPlayer was null on non-low-RAM device (maxConcurrent=$maxDecodersRecreate) — recreating for ${item.title}")
                    // The new player is published at once, so observers bind it before media is
                    // set.
                    preloadPlayer = MediaPlayerFactory.createPlayer(context, ready, codecCapabilitiesCollector.getCapabilities()).also { player ->
                        preloadPlayerState.value = player
                    }
                    preloadPlayer?.setMediaItem(mediaItem)
                    preloadPlayer?.prepare()
                    preloadPlayer?.playWhenReady = false
                    preloadPlayer?.seekTo(0)
                    preloadPlayer?.volume = 0f
                    hasPreload = true
                    AppLogger.d("SYNC: PRE-TRIGGER primary video preloaded in recreated preloadPlayer: ${item.title}")
                } else {
                    AppLogger.w("SYNC: PRE-TRIGGER preloadPlayer null and maxConcurrent=1 — cannot preload: ${item.title}")
                    hasPreload = false
                }
            }
        } catch (e: Exception) {
            AppLogger.e(e, "SYNC: PRE-TRIGGER failed to preload primary video: ${item.title}")
            hasPreload = false
            outgoingPrepared = false // Reset outgoingPrepared on preload failure
        }
    }

    /**
     * Re-preload helper: recreates the preloadPlayer and binds the item's
     * media to it, paused and muted at position 0.
     */
    internal fun preTriggerRepreload(item: ZoneContentItem) {
        try {
            // Always creates a new preload player and publishes it before binding the item.
            val capabilities = codecCapabilitiesCollector.getCapabilities()
            preloadPlayer = MediaPlayerFactory.createPlayer(
                context = context,
                muted = ready,
                capabilities = capabilities
            ).also { player ->
                preloadPlayerState.value = player
            }

            // Re-setup media item on the fresh player
            val url = item.url ?: return
            val file = videoCacheManager.findCachedFile(url, true)
            // A file is used only if it exists and holds more than 100 bytes; otherwise the URL is
            // streamed.
            val mediaItem = if (file != null && file.exists() && file.length() > 100L) {
                MediaItem.fromUri(file.toURI().toString())
            } else {
                MediaItem.fromUri(url)
            }
            preloadPlayer?.setMediaItem(mediaItem)
            preloadPlayer?.prepare()
            preloadPlayer?.playWhenReady = false
            preloadPlayer?.seekTo(0)
            preloadPlayer?.volume = 0f
            hasPreload = true
            AppLogger.d("SYNC: PRE-TRIGGER re-preload successful for ${item.title}")
        } catch (e: Exception) {
            AppLogger.e(e, "SYNC: PRE-TRIGGER re-preload failed for ${item.title}")
            hasPreload = false
        }
    }

    /**
     * Loads the item at [index] for the pre-trigger.
     */
    internal fun preTriggerStart(index: Int) {
        // Loads the item without starting it; the start is handled elsewhere.
        loadItemAt(index)
    }

    /**
     * Waits until [playAt] then starts multiscreen content on the primary.
     * No-op if playback already started or the item changed in the meantime.
     */
    private suspend fun primaryMultiscreenStart(playAt: Long, item: ZoneContentItem) {
        // Example: playAt 3000 ms ahead waits 3000 ms; one already passed starts at once and logs
        // how late it is.
        val delay = playAt - currentTimeMs()
        if (delay > 0L) delay(delay)
        else AppLogger.w("SYNC: PRIMARY playAt for ${item.title} already passed by ${-delay}ms - starting now")
        // The start happens only if nothing started it during the wait and the item is still
        // shown.
        if (!multiscreenPlayStarted && currentItemFlow.value?.id == item.id) {
            AppLogger.w("SYNC: PRIMARY starting ${item.title} at playAt=$playAt")
            playMultiscreenContent(playAt)
        }
    }

    /**
     * Pauses, mutes and rewinds the preload player after a short delay.
     */
    private suspend fun resetPlayerJob() {
        delay(600)
        // Runs 600 ms after HTML loads; only the preload player is silenced and rewound.
        preloadPlayer?.apply {
          pause()
          volume = 0f
          seekTo(0)
        }
    }

    /**
     * Performs a resync for single-item looping multiscreen content.
     * The primary re-broadcasts a fresh play-at time; a secondary waits for it.
     */
    private suspend fun resyncSingleItemLoop(durationMs: Long, item: ZoneContentItem) {
        try {
            // The rewind runs on the main thread and cannot be cancelled, so every loop starts
            // from frame 0.
            withContext(Dispatchers.Main + NonCancellable) {
                rewindForLoopResync()
            }

            val isPrimary = multiscreenContentHandler.isSocketFlagSet()
            if (isPrimary) {
                // PRIMARY: Re-trigger sync with fresh play-at time
                val now = currentTimeMs()
                // Example: resync at synced time T broadcasts playAt T + 4000 with the loop length
                // as the duration.
                val offsetMs = 4000L
                val playAt = now + offsetMs
                activeItemId = item.id
                playAtMillis = playAt
                AppLogger.w("SYNC: PRIMARY re-triggering sync for single-item loop - playAt=$playAt")
                broadcastMultiscreenPlay(currentIndex.value.toInt(), durationMs, playAt)
                // The primary starts itself at the broadcast time.
                startSwitchTimer(item, playAt)
            } else {
                // SECONDARY: Wait for fresh broadcast
                AppLogger.d("SYNC: SECONDARY waiting for fresh broadcast for single-item loop: ${item.title}")
                // A secondary waits for the new broadcast behind its 3 s fallback.
                armPlayTimeout(item)
            }
        } finally {
            healthCheckEnabled = false
        }
    }

    internal suspend fun performScreenSyncAdvanceImpl() {
        // Delegates to performScreenSyncAdvance.
        performScreenSyncAdvance()
    }

    /**
     * Timeout fallback for screen-sync items.
     * If the primary doesn't send a play command within 12 seconds,
     * play the item locally as a last resort.
     */
    private suspend fun screenSyncTimeoutFallback(item: ZoneContentItem) {
        delay(12000L)
        // After 12 s the item is played locally, unless a command already started it or the item
        // changed.
        if (!fallbackPlayed && currentItemFlow.value?.id == item.id) {
            AppLogger.w("SCREEN-SYNC: Secondary timeout - no play command received, playing as fallback")
            playScreenSyncContent(0L)
        }
    }

    /**
     * PRIMARY: schedules the local start of the multiscreen item at [playAtMs], the time that
     * was broadcast to the secondaries. Any earlier pending start is replaced.
     */
    private fun startSwitchTimer(item: ZoneContentItem, playAtMs: Long) {
        // Only the latest start stays pending.
        scheduledStartJob?.cancel()
        scheduledStartJob = scope.launch {
            primaryMultiscreenStart(playAtMs, item)
        }
    }

    /**
     * Stops the running item in place: the player is paused and, unless [keepState], the state
     * and current item id are cleared. Callers that keep them save and restore them around it.
     */
    private fun stopPlayback(keepState: Boolean) {
        // The player is paused, and with keepState false the state becomes Idle and the item id is
        // cleared.
        player?.playWhenReady = false
        player?.pause()
        if (!keepState) {
            contentState.value = PlaybackState.Idle
            _currentItemId.value = null
        }
    }

    /** Replaces the zone's items, e.g. with HTML packages that now point at local files. */
    private fun setZoneItems(items: List<ZoneContentItem>) {
        // Replaces the item list as a whole, for example with HTML items that now point to local
        // files.
        contentItems = items
    }

    /**
     * Multiscreen HTML waits for its synchronized start: the video player is paused and muted,
     * the item is marked as waiting and the play timeout is armed.
     */
    private fun handleMultiscreenHtml(item: ZoneContentItem) {
        // On the primary the timeout call returns at once.
        player?.pause()
        player?.volume = 0f
        errorState.value = true
        armPlayTimeout(item)
    }

    /** Screen-sync ADVANCE command: the next item is loaded as part of the group's advance. */
    internal suspend fun performScreenSyncAdvance(): Result<Unit> {
        // If next() returns early because another advance is running, the flag stays set for the
        // next advance.
        advanceRequested = true
        return next()
    }

    /** Pre-triggers run on the multiscreen primary while the multiscreen connection is up. */
    private fun isPreTriggerEnabled(): Boolean =
        multiscreenContentHandler.isConnected() && multiscreenContentHandler.isSocketFlagSet()

    /** Loads the item at the current index and starts it; false when it could not be started. */
    private suspend fun playCurrentItem(): Boolean {
        // Returns false when loading left an Error state or the scheduled start failed; screen
        // sync counts as started.
        loadItemAt(currentIndex.value)
        if (contentState.value is PlaybackState.Error) return false
        if (maybeHandleScreenSync()) return true
        return playAtScheduledTime().isSuccess
    }

    /**
     * Publishes the running item as Playing with its position, once a second, until
     * [durationMs] has passed or another item is loaded.
     */
    private fun startProgressUpdates(durationMs: Long) {
        // Example: a 10 000 ms duration publishes Playing at elapsed 0, 1000, … up to about 9000
        // ms, stopping early if another item is shown.
        val item = currentItemFlow.value ?: return
        progressJob?.cancel()
        lastProgressTime = System.currentTimeMillis()
        progressJob = scope.launch {
            while (isActive && currentItemFlow.value?.id == item.id) {
                val elapsed = System.currentTimeMillis() - lastProgressTime
                if (elapsed >= durationMs) break
                contentState.value = PlaybackState.Playing(item.id, elapsed, durationMs)
                delay(1000L)
            }
        }
    }

    /**
     * Eagerly shared, so the value is correct even before anyone collects it.
     */
    override val isPlaying: StateFlow<Boolean> =
        contentState.map { it is PlaybackState.Playing }.stateIn(scope, SharingStarted.Eagerly, false)

    /**
     * Decided once at construction from the device checks.
     */
    override fun isSinglePlayerMode(): Boolean = fragileSingleView

    companion object {
        /**
         * Matches a HARDWARE value that starts with "sun" or contains the vendor name, or a SoC
         * manufacturer containing it. The build field is used on Android 12 and later; earlier
         * versions read the system property by reflection, and any failure there counts as no
         * match. The check is repeated and logged on every call.
         */
        fun isAllwinnerSoc(): Boolean {
            val hardware = Build.HARDWARE.lowercase()
            val hardwareMatch = hardware.startsWith("sun") || hardware.contains("allwinner")
            val socManufacturer =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    Build.SOC_MANUFACTURER.lowercase()
                } else {
                    try {
                        val systemProperties = Class.forName("android.os.SystemProperties")
                        val getMethod = systemProperties.getMethod("get", String::class.java)
                        (getMethod.invoke(null, "ro.soc.manufacturer") as? String)
                            ?.lowercase()
                            .orEmpty()
                    } catch (_: Exception) {
                        ""
                    }
                }
            val manufacturerMatch = socManufacturer.contains("allwinner")
            val isAllwinner = hardwareMatch || manufacturerMatch
            if (isAllwinner) AppLogger.d("Allwinner SoC detected: hardware=$hardware, socManufacturer=$socManufacturer")
            return isAllwinner
        }
    }
}
