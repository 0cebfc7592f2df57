package app.playback

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.media3.exoplayer.ExoPlayer
import app.codec.CodecCapabilityProbe
import app.codec.MediaPlayerFactory
import app.data.ZoneContentRepository
import app.di.ApiClientProvider
import app.util.AppLogger
import app.multiscreen.MultiscreenContentHandler
import app.schedule.NtpSyncManager
import app.schedule.PlaylistCoordinator
import app.schedule.PlaylistScheduler
import app.schedule.PlaylistSyncMonitor
import app.schedule.ScheduleRuleMatcher
import app.websocket.ScreenSyncManager
import app.websocket.WebSocketService
import dagger.hilt.android.qualifiers.ApplicationContext
import app.ui.coroutines.h2_2
import app.ui.coroutines.o1_2
import io.brararen.domain.model.PlaylistItemSchedule
import io.brararen.domain.model.ScheduleGraph
import io.brararen.domain.model.Zone
import io.brararen.domain.model.ZoneContentItem
import io.brararen.service.ErrorLogCaptureService
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import layout.repository.PlayerSettingsRepository

internal class ZonePlayerImpl @Inject constructor(
    @ApplicationContext private val context: Context,
    private val zone: Zone,
    private val zoneRepository: ZoneContentRepository,
    private val videoCacheManager: MediaCacheManager,
    private val htmlPackageManager: HtmlPackageCacheManager,
    private val proofOfPlayTracker: ProofOfPlayTracker,
    private val multiscreenContentHandler: MultiscreenContentHandler,
    private val ntpSyncManager: NtpSyncManager,
    private val playlistScheduler: PlaylistScheduler,
    playlistSyncMonitor: PlaylistSyncMonitor,
    playlistCoordinator: PlaylistCoordinator,
    private val webSocketService: ApiClientProvider<WebSocketService>,
    private val playerSettingsRepository: PlayerSettingsRepository,
    private val errorLogCaptureService: ErrorLogCaptureService,
    private val scheduleEvaluator: ScheduleRuleMatcher,
    private val screenDisplaySyncService: ScreenDisplaySyncService,
    private val screenSyncManager: ScreenSyncManager,
    private val codecCapabilitiesCollector: CodecCapabilityProbe,
    private val networkConnectivityMonitor: NetworkStateMonitor
) : ZonePlayer {
    /**
     * Everything here runs on the main thread. Player creation and the flags it sets are not
     * guarded for other threads.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    private val busyState: MutableStateFlow<Boolean> = MutableStateFlow(false)
    private val progressState: MutableStateFlow<Any?> = MutableStateFlow(null)
    private val loadCount: MutableStateFlow<Int> = MutableStateFlow(0)
    private val contentState: MutableStateFlow<PlaybackState> = MutableStateFlow(PlaybackState.Idle)
    private val currentItemFlow: MutableStateFlow<ZoneContentItem?> = MutableStateFlow(null)
    private val nextItemState: MutableStateFlow<ZoneContentItem?> = MutableStateFlow(null)
    private val loadingState: MutableStateFlow<Boolean> = MutableStateFlow(false)
    private val errorState: MutableStateFlow<Boolean> = MutableStateFlow(false)
    private val resizeRequested: MutableStateFlow<Boolean> = MutableStateFlow(false)
    private val currentIndex: MutableStateFlow<Int> = MutableStateFlow(0)

    init {
        // A state flow that is created but never kept
        MutableStateFlow<Any?>(null)
    }

    private val activeState: MutableStateFlow<Boolean> = MutableStateFlow(true)

    private var activeHandle: o1_2? = null
    private var player: ExoPlayer? = null
    private var playbackStatus: o1_2? = null
    private var ready: Boolean = true
    private val playlistPrefs: SharedPreferences = context.getSharedPreferences("playlist_state", Context.MODE_PRIVATE)
    private val outgoingPlayerState: MutableStateFlow<ExoPlayer?> = MutableStateFlow(null)
    private val activePlayerState: MutableStateFlow<ExoPlayer?> = MutableStateFlow(null)
    private val preloadPlayerState: MutableStateFlow<ExoPlayer?> = MutableStateFlow(null)
    private var monitorJob: h2_2? = null
    private var preloadPlayer: ExoPlayer? = null
    private var currentItemIndex: Int = -1
    private var healthCheckJob: h2_2? = null
    private var advertJob: h2_2? = null
    private var scheduledStartJob: h2_2? = null
    private var preloadJob: h2_2? = null
    private var advancing: Boolean = false

    private var contentItems: List<ZoneContentItem> = emptyList()

    /**
     * isAmlogicSoc also returns true on Allwinner hardware, so the health check is enabled on
     * both.
     */
    private val healthCheckEnabled: Boolean = isAmlogicSoc()
    private var fallbackPlayed: Boolean = false
    private var outgoingPlayer: ExoPlayer? = null
    private var initialized: Boolean = false
    private var timerJob: h2_2? = null
    private var timerItemId: String? = null
    private var elapsedTime: Long = 0
    private var isMultiscreenSynced: Boolean = false
    @Volatile
    private var multiscreenPlayStarted: Boolean = false
    private var playAtMillis: Long? = null
    private var contentKey: String? = null
    private val failedContentIds: MutableSet<String> = mutableSetOf()
    private var decoderRetryCount: Int = 0
    private val pendingIds: MutableSet<String> = mutableSetOf()
    private var isLoaded: Boolean = false
    private val cachedEntries: MutableMap<String, Object> = mutableMapOf()
    private val activeItemIds: MutableSet<String> = mutableSetOf()
    private var positionMillis: Long = 0
    private var isPreparing: Boolean = false
    private var hasPreload: Boolean = false
    private var activeItemId: String? = null
    private var isStopping: Boolean = false
    private var advancePending: Boolean = false
    private var advanceRequested: Boolean = false
    private var lastPositionMs: Long = 0
    private var contentStartTime: Long? = null
    private var outgoingPrepared: Boolean = false

    private var lastScheduleStartMs: Long? = null
    private var healthCheckCompleted: Boolean = false
    private var lastSyncTime: Long = 0
    private var currentContentId: String? = null
    private var lastSwitchTime: Long = 0

    private var lastHeartbeat: Long = 0

    init {
        // first() suspends until settings emit once. Until then player and preloadPlayer stay null
        // and the active-player flow publishes null.
        scope.launch {
            val PlayerSettings = playerSettingsRepository.settingsFlow.first()
            val disableAudio = PlayerSettings.disableAudio
            ready = disableAudio

            // Existing outgoing and preload players are released before new ones are built, so
            // their decoders are freed first.
            releaseOutgoingPlayer("player re-initialization")
            val previousPreload = preloadPlayer
            if (previousPreload != null) {
                AppLogger.d("initializePlayer: releasing previous preload player")
                // The listener is detached before release so the released instance reports nothing
                // more.
                detachListener(previousPreload)
                previousPreload.release()
            }
            preloadPlayer = null
            preloadPlayerState.value = null

            // One capability probe serves both players, so both are built with the same codec
            // limits.
            val caps = codecCapabilitiesCollector.collect()
            val primaryPlayer = MediaPlayerFactory.createPlayer(
                context = context,
                disableAudio = disableAudio,
                codecCapabilities = caps,
            )
            attachListener(primaryPlayer)
            player = primaryPlayer
            activePlayerState.value = primaryPlayer

            val decoderLimit = caps.maxConcurrentDecoders
            val isAllwinner = isAllwinnerSoc()
            val isLowRam = isLowRamDevice()

            // A preload player needs a second decoder running at the same time. It is skipped when
            // the device reports one decoder or fewer, on Allwinner, or on low-RAM devices.
            val shouldCreatePreload = decoderLimit > 1 && !isAllwinner && !isLowRam

            if (shouldCreatePreload) {
                val preload = MediaPlayerFactory.createPlayer(
                    context = context,
                    disableAudio = disableAudio,
                    codecCapabilities = caps,
                )
                // Without a preload player, preloadPlayer stays null and the preload flow
                // publishes null.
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

    private val eventFlow: StateFlow<Any?> = progressState.asStateFlow()

    private val playbackFlow: StateFlow<Int> = loadCount.asStateFlow()

    private val contentFlow: StateFlow<PlaybackState> = contentState.asStateFlow()

    private val currentTitleFlow: StateFlow<ZoneContentItem?> = currentItemFlow.asStateFlow()

    private val nextItemFlow: StateFlow<ZoneContentItem?> = nextItemState.asStateFlow()

    private val activeFlow: StateFlow<Boolean> = activeState.asStateFlow()

    /**
     * These hold the mutable flows themselves, so writes through them change the same state as the
     * backing fields.
     */
    private val playerStateFlow: MutableStateFlow<ExoPlayer?> = outgoingPlayerState

    private val activePlayerFlow: MutableStateFlow<ExoPlayer?> = activePlayerState

    private val preloadPlayerFlow: MutableStateFlow<ExoPlayer?> = preloadPlayerState

    /**
     * Returns true for any player that is neither the current nor the preload player. Such
     * callbacks come from released or replaced instances and must be ignored.
     */
    private fun isStalePlayer(player: ExoPlayer, eventName: String): Boolean {
        val current = this.player
        val preload = preloadPlayer
        if (player === current || player === preload) return false
        // identityHashCode tells instances apart in the log even when players compare equal.
        AppLogger.d("STALE-CALLBACK: ignoring $eventName from old player ${System.identityHashCode(player)} (current=${System.identityHashCode(current)}, preload=${System.identityHashCode(preload)}, item=${contentItems.getOrNull(
            currentIndex.value)?.title})")
        return true
    }

    /**
     * Order matters: observers see a null player first, the listener is detached before release so
     * the old instance sends no more callbacks, and about 2.3 s of waits plus a GC pass come
     * before a new decoder is requested.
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

        val caps = codecCapabilitiesCollector.collect()
        val newPlayer = MediaPlayerFactory.createPlayer(
            context = context,
            disableAudio = ready,
            codecCapabilities = caps,
        )
        attachListener(newPlayer)
        player = newPlayer
        // A new player is published only after its listener is attached, so isStalePlayer treats
        // it as current from its first callback.
        activePlayerState.value = newPlayer
        AppLogger.d("recreateExoPlayer: new player created (${newPlayer.hashCode()})")
        return newPlayer
    }

    /**
     * Scans every playlist and returns the first matching item that has schedules. Otherwise it
     * returns the first match without schedules, or null if nothing matches.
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
                if (match.schedules.isNotEmpty()) return match
                if (fallback == null) fallback = match
            }
        }
        // Diagnostics are logged only when no item matched at all.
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
     * Case-insensitive substring match on HARDWARE, BOARD and MANUFACTURER. Allwinner is checked
     * first and counts as a match.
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

    /**
     * Allwinner is detected by a HARDWARE value starting with "sun" or containing "allwinner", or
     * by the SoC manufacturer.
     */
    private fun isAllwinnerSoc(): Boolean {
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
