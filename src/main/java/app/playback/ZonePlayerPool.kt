package app.playback

import android.content.Context
import app.websocket.ScreenSyncManager
import app.codec.CodecCapabilityProbe
import app.util.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import io.brararen.domain.model.Zone
import io.brararen.service.ErrorLogCaptureService
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import layout.repository.PlayerSettingsRepository
import dagger.Lazy
import app.zone.ZoneInfo
import app.schedule.NtpSyncManager
import app.schedule.PlaylistManager
import app.schedule.ScheduleCalculator
import app.schedule.ScheduleRuleMatcher
import app.schedule.SyncBootstrap
import app.server.time.MultiscreenConnectionChecker
import app.websocket.WebSocketService
import javax.inject.Inject
import javax.inject.Singleton

/**
 * One player per zone, capped at maxPlayers. Eviction follows creation order, and re-creating a
 * zone moves it to the end of lruZoneIds.
 */
@Singleton
class ZonePlayerPool @Inject constructor(
    @ApplicationContext private val context: Context, private val zoneRepository: ZoneInfo, private val videoCacheManager: VideoCacheManager, private val htmlPackageManager: HtmlPackageManager, private val proofOfPlayTracker: ProofOfPlayTracker, private val multiscreenContentHandler: MultiscreenConnectionChecker, private val ntpSyncManager: NtpSyncManager, private val playlistScheduler: ScheduleCalculator, private val playlistSyncMonitor: PlaylistManager, private val playlistCoordinator: SyncBootstrap, private val webSocketService: Lazy<WebSocketService>, private val playerSettingsRepository: PlayerSettingsRepository, private val errorLogCaptureService: ErrorLogCaptureService, private val scheduleEvaluator: ScheduleRuleMatcher, private
    // Shared screen display sync service, passed to every player
    val screenDisplaySyncService: ScreenDisplaySyncService, private
    // Shared screen sync manager, passed to every player
    val screenSyncManager: ScreenSyncManager, private
    // Shared codec capability probe; also sets the pool capacity
    val codecCapabilitiesCollector: CodecCapabilityProbe, private
    // Network connectivity monitor, passed to every player
    val networkConnectivityMonitor: NetworkStateMonitor) {
    // Guards the player map and LRU list across coroutines
    private val mutex = Mutex()
    // Active players keyed by zone id
    private val players = LinkedHashMap<String, ZonePlayerController>()
    // Zone ids in creation order for LRU eviction
    private val lruZoneIds = mutableListOf<String>()
    // Pool capacity from the codec capabilities, at least one
    private val maxPlayers = codecCapabilitiesCollector.getCapabilities().maxConcurrentDecoders.takeIf { it >= 1 } ?: 1

    /**
     * LRU eviction when pool at capacity
     * Removes the least recently used player to make room for new zone
     */
    private suspend fun evictLeastRecentlyUsed() {
        // Called only while holding mutex. With no tracked zones there is nothing to evict.
        if (lruZoneIds.isEmpty()) return

        val lruZoneId = lruZoneIds.first()
        val player = players[lruZoneId]

        if (player != null) {
            // The player is released before it leaves the map, so its resources are freed before
            // the replacement is built.
            player.release()
            players.remove(lruZoneId)
            lruZoneIds.removeAt(0)
            AppLogger.d("Evicted LRU player for zone $lruZoneId")
        }
    }

    /**
     * Uses Mutex.withLock() for coroutine-safe access.
     * Creates and stores a new player for a zone.
     * If a player already exists for that zone, it is released first.
     * When the pool is at capacity, the least recently used player is
     * evicted before the new player is created.
     */
    suspend fun getOrCreatePlayer(zone: Zone): ZonePlayerController = mutex.withLock {
        // Always release and replace any existing player for this zone
        players[zone.id]?.let { existingPlayer ->
            AppLogger.d("Removing existing player for zone ${zone.id} before creating new one")
            // Releasing first means a zone never holds two players at once. Removing its id lets
            // the new player be appended at the end.
            existingPlayer.release()
            players.remove(zone.id)
            lruZoneIds.remove(zone.id)
        }

        // Check pool capacity before creating the new player
        if (players.size >= maxPlayers) {
            evictLeastRecentlyUsed()
        }

        val newPlayer = ZonePlayerImpl(
            context = context,
            zone = zone,
            zoneRepository = zoneRepository,
            videoCacheManager = videoCacheManager,
            htmlPackageManager = htmlPackageManager,
            proofOfPlayTracker = proofOfPlayTracker,
            multiscreenContentHandler = multiscreenContentHandler,
            ntpSyncManager = ntpSyncManager,
            playlistScheduler = playlistScheduler,
            playlistSyncMonitor = playlistSyncMonitor,
            playlistCoordinator = playlistCoordinator,
            webSocketService = webSocketService,
            playerSettingsRepository = playerSettingsRepository,
            errorLogCaptureService = errorLogCaptureService,
            scheduleEvaluator = scheduleEvaluator,
            screenDisplaySyncService = screenDisplaySyncService,
            screenSyncManager = screenSyncManager,
            codecCapabilitiesCollector = codecCapabilitiesCollector,
            networkConnectivityMonitor = networkConnectivityMonitor
        )

        players[zone.id] = newPlayer
        // Appended last, so the next eviction takes the oldest creation.
        lruZoneIds.add(zone.id)  // Mark as most recently created

        AppLogger.d("Created fresh player for zone ${zone.id}. Pool size: ${players.size}")
        newPlayer
    }

    /**
     * Handle memory pressure by trimming idle players
     */
    fun handleMemoryPressure() {
        // The pool is busy creating or releasing players; skip this trim rather than block.
        if (!mutex.tryLock()) {
            AppLogger.d("Memory pressure skipped while the pool is busy")
            return
        }
        try {
            // Trim memory for all players
            players.values.forEach { player ->
                player.onMemoryPressure()
            }

            // Players are trimmed, not removed, so the pool size is unchanged.
            AppLogger.d("Memory pressure handled for ${players.size} players")
        } finally {
            mutex.unlock()
        }
    }

    /**
     * Release all players
     */
    suspend fun releaseAll() {
        // This uses the same mutex as creation, so no player is added while the pool is being
        // emptied.
        mutex.withLock {
            players.values.forEach { it.release() }
            players.clear()
            lruZoneIds.clear()

            AppLogger.d("Released all players")
        }
    }
}
