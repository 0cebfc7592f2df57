package app.playback

import io.brararen.domain.model.ContentItemType
import io.brararen.domain.model.DeliveryMode
import io.brararen.domain.model.Layout
import io.brararen.domain.model.TransitionType
import io.brararen.domain.model.ScreenSyncInfo
import io.brararen.domain.model.Zone
import io.brararen.domain.model.ZoneContentItem
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import app.server.time.MultiscreenConnectionChecker
import app.server.time.MultiscreenCoordinator
import app.server.time.MultiscreenInfo
import app.server.time.OverlayManager
import app.server.time.startPeriodicSync
import timber.log.Timber
import app.websocket.ScreenSyncManager
import app.websocket.ShowOverlayMessage
import app.util.AppLogger
import app.websocket.WebSocketMultiscreenManager
import app.websocket.WebSocketOverlayManager

/**
 * ZonePlayerManager - orchestrates independent playback for all zones in a layout
 *
 * Responsibilities:
 * - Load layouts and create ZonePlayerController for each zone
 * - Coordinate lifecycle (play, pause, release)
 * - Track overall playback state
 */
@Singleton
class ZonePlayerManager @Inject constructor(
    private val zonePlayerPool: ZonePlayerPool,
    private val multiscreenManager: MultiscreenCoordinator,
    private val screenDisplaySyncService: ScreenDisplaySyncService,
    private val multiscreenContentHandler: MultiscreenConnectionChecker,
    private val overlayManager: OverlayManager,
    private val webSocketMultiscreenManager: WebSocketMultiscreenManager,
    @Suppress("unused")
    private val webSocketOverlayManager: WebSocketOverlayManager,
    private val screenSyncManager: ScreenSyncManager,
    private val videoCacheManager: VideoCacheManager,
    private val htmlPackageManager: HtmlPackageManager,
    private val playlistCoordinator: PlaylistCoordinator,
) : ZonePlayerHandle {

    // Coroutine scope for managing zone players
    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    // Mutex for thread-safe zone player operations
    private val loadMutex = Mutex()

    // Current layout
    private val _currentLayout = MutableStateFlow<Layout?>(null)
    override val currentLayout: StateFlow<Layout?> = _currentLayout.asStateFlow()

    // Zone players by zone ID
    private val _zonePlayers = MutableStateFlow<Map<String, ZonePlayerController>>(emptyMap())
    override val zonePlayers: StateFlow<Map<String, ZonePlayerController>> = _zonePlayers.asStateFlow()

    // Playback states of the current zone players
    private val _zoneStates = MutableStateFlow<Set<PlaybackState>>(emptySet())
    override val zoneStates: StateFlow<Set<PlaybackState>> = _zoneStates.asStateFlow()

    @Suppress("unused")
    private val _pendingZoneUpdates = MutableStateFlow<Map<String, Any>>(emptyMap())

    // IDs of the zones whose content is on schedule now
    override val activeZoneIdsState = MutableStateFlow<Set<String>>(emptySet())

    // Overall playback state
    private val _playbackState = MutableStateFlow(MultiZonePlaybackState(0, 0, 0, 0, false))
    override val playbackState: StateFlow<MultiZonePlaybackState> = _playbackState.asStateFlow()

    // Its size is reported as the total content item count
    private val _zoneContentItems = MutableStateFlow<Map<String, Any>>(emptyMap())

    // Multiscreen mode state
    private var multiscreenInfo: MultiscreenInfo? = null
    private var multiscreenSyncKey: String? = null

    // Job collecting the states of the current zone players
    private var syncJob: Job? = null

    // Last screen sync info received
    private var screenSyncInfo: ScreenSyncInfo? = null

    init {
        // Observe multiscreen info from the display sync service
        coroutineScope.launch {
            screenDisplaySyncService.multiscreenFlow.collect { info ->
                multiscreenInfo = info
                applyMultiscreenState()
            }
        }

        // Observe screen-level sync info (screen sync groups).
        // When entering a sync group, subscribe to WebSocket for sync commands.
        // When leaving, unsubscribe and disconnect if this was the only reason for WebSocket.
        coroutineScope.launch {
            screenDisplaySyncService.syncInfoFlow.collect { info ->
                if (info == screenSyncInfo) return@collect
                screenSyncInfo = info

                if (info != null) {
                    // Schedule mode drops any sync subscription. The WebSocket is closed only when
                    // there is no multiscreen info, so a multiscreen display keeps its connection.
                    if (info.syncMode == "schedule") {
                        // Schedule mode needs no WebSocket subscription
                        Timber.i("SCREEN-SYNC: syncMode=schedule for group ${info.syncId} — skipping WebSocket subscription (deterministic anchor-based sync)")
                        screenSyncManager.unsubscribeScreenSync()
                        if (webSocketMultiscreenManager.isMultiscreenActive() && multiscreenInfo == null) {
                            Timber.i("SCREEN-SYNC: Disconnecting WebSocket (schedule mode doesn't need it)")
                            webSocketMultiscreenManager.disconnect()
                        }
                        return@collect
                    }

                    Timber.i("SCREEN-SYNC: Subscribing to sync group ${info.syncId} (isPrimary=${info.isPrimary})")

                    // Initialize WebSocket if not already active
                    if (!webSocketMultiscreenManager.isMultiscreenActive() && multiscreenInfo == null) {
                        Timber.i("SCREEN-SYNC: Initializing WebSocket for screen sync (no multiscreen display)")
                        // Launched separately so collection is not suspended. subscribeScreenSync
                        // therefore runs without waiting for initialization to finish.
                        coroutineScope.launch {
                            webSocketMultiscreenManager.initializeWebSocketMultiscreen(
                                displayId = info.syncId.toString(),
                                isPrimaryScreen = info.isPrimary,
                                screenCount = info.screenCount ?: 2,
                                primaryScreenId = null
                            )
                        }
                    }

                    screenSyncManager.subscribeScreenSync(info.syncId)
                } else {
                    // Left sync group (or schedule has no sync)
                    Timber.i("SCREEN-SYNC: No sync group, unsubscribing")
                    screenSyncManager.unsubscribeScreenSync()

                    // Disconnect WebSocket if it was only for screen sync (not multiscreen)
                    if (webSocketMultiscreenManager.isMultiscreenActive() && multiscreenInfo == null) {
                        Timber.i("SCREEN-SYNC: Disconnecting WebSocket (was only for screen sync)")
                        webSocketMultiscreenManager.disconnect()
                    }
                }
            }
        }

        // Set callback for overlay layout refresh: reload the current layout
        overlayManager.onLayoutRefresh = {
            coroutineScope.launch {
                // forceFreshLoad = true always recreates the players instead of comparing with the
                // current layout, which would skip an unchanged one.
                _currentLayout.value?.let { loadLayoutInternal(it, forceFreshLoad = true) }
            }
        }

        // Observe zone players state to update playback summary
        coroutineScope.launch {
            _zonePlayers.collect { players ->
                syncJob?.cancel()
                if (players.isEmpty()) {
                    _zoneStates.value = emptySet()
                    activeZoneIdsState.value = emptySet()
                } else {
                    syncJob = coroutineScope.launch {
                        val playersMap = players
                        launch { zoneReflowSetup(playersMap) }
                        // combine over StateFlows emits as soon as every player has a state, since
                        // a StateFlow always holds a value. toSet collapses equal states into one
                        // element, so this set's size is not the zone count; per-zone counts come
                        // from updatePlaybackState, which reads each player's state directly.
                        combine(
                            playersMap.values.map { it.state }
                        ) { states ->
                            states.toSet()
                        }.collect { zoneStates ->
                            _zoneStates.value = zoneStates
                            updatePlaybackState()
                        }
                    }
                }
            }
        }
    }

    /**
     * Load a layout - create/recreate zone players
     */
    override suspend fun loadLayout(layout: Layout): Result<Unit> = loadMutex.withLock {
        // Holding loadMutex keeps two layout loads from running at once through this entry point.
        loadLayoutInternal(layout, forceFreshLoad = false)
    }

    /**
     * Internal method to load a layout with control over content change detection
     * @param forceFreshLoad If true, always recreate players instead of loading in the background
     */
    private suspend fun loadLayoutInternal(layout: Layout, forceFreshLoad: Boolean): Result<Unit> {
        return try {
            Timber.d("Loading layout: ${layout.name} with ${layout.zones.size} zones, forceFreshLoad=$forceFreshLoad")

            // If layout has multiscreen content but we don't have multiscreen info yet,
            // wait for API sync to provide multiscreen info before creating players
            if (hasMultiscreenContent(layout) && multiscreenInfo == null) {
                Timber.d("Layout has multiscreen content, waiting for multiscreen info from API sync...")
                var waitTime = 0
                // Polls every 500 ms for at most 10000 ms, which is 20 checks or about 10 s. After
                // that the load goes on without multiscreen info instead of failing.
                while (multiscreenInfo == null && waitTime < 10000) {
                    kotlinx.coroutines.delay(500)
                    waitTime += 500
                }

                val info = multiscreenInfo
                if (info == null) {
                    Timber.w("Timeout waiting for multiscreen info, proceeding without it")
                } else {
                    Timber.d("Multiscreen info received: displayId=${info.displayId}, isPrimary=${info.isPrimaryScreen}")
                }
            }

            applyMultiscreenState()

            // Check if we already have players playing and are loading a new layout (not a refresh)
            val currentPlayers = _zonePlayers.value
            // Replacing playing content goes through the compare-and-skip path. An empty screen or
            // a forced refresh recreates players directly.
            if (currentPlayers.isNotEmpty() && !forceFreshLoad) {
                // Screen is currently playing - load new version in background
                Timber.d("SYNC: Current content playing - loading new layout '${layout.name}' v${layout.version} in background")
                // This path ends in loadLayoutInternal with forceFreshLoad = true, so it never
                // comes back here. Nesting is at most one level.
                return loadLayoutInBackground(layout)
            } else {
                // Screen has no current content OR this is a force refresh - perform fresh load
                Timber.d("SYNC: No current content - performing fresh load of '${layout.name}' v${layout.version}")
            }

            // AGGRESSIVE RESET: Always release ALL old players and clear the pool
            Timber.d("AGGRESSIVE RESET: Releasing all zone players and clearing pool")
            // Each controller is released and the map emptied before the pool is cleared. Emptying
            // the map makes the collector in init cancel syncJob and clear _zoneStates.
            _zonePlayers.value.values.forEach { it.release() }
            _zonePlayers.value = emptyMap()
            zonePlayerPool.releaseAll()

            // Small delay to allow cleanup to complete
            kotlinx.coroutines.delay(500)

            val newPlayers = mutableMapOf<String, ZonePlayerController>()

            layout.zones.forEach { zone ->
                Timber.d("SYNC: Creating fresh player for zone: ${zone.id}, contentItems: ${zone.contentItems.size}")
                zone.contentItems.forEachIndexed { index, item ->
                    Timber.d("SYNC: Zone ${zone.id} item $index: ${item.title}")
                }
                val player = zonePlayerPool.getOrCreatePlayer(zone)
                newPlayers[zone.id] = player
            }

            // Update state
            _zonePlayers.value = newPlayers
            _currentLayout.value = layout
            _zoneContentItems.value = layout.zones.flatMap { zone ->
                zone.contentItems.mapIndexed { index, item -> "${zone.id}:$index" to item }
            }.toMap()

            hasMultiscreenContent(layout)
            applyMultiscreenState()

            // Initialize playlist coordinator for plan-based cycling
            playlistCoordinator.initialize(layout)

            // Start loading content in every zone player
            layout.zones.forEach { zone ->
                newPlayers[zone.id]?.let { player ->
                    Timber.d("Starting content load for zone: ${zone.id}")
                    // Started only after _zonePlayers, _currentLayout and the playlist coordinator
                    // are set, so each player sees the new layout state.
                    player.loadContent()
                }
            }

            // Prune stale HTML packages and cache entries NOT in the new layout
            withContext(Dispatchers.IO) {
                val allContent = layout.zones.flatMap { it.contentItems }
                videoCacheManager.pruneCache(allContent.mapNotNull { it.url })
                val activeHtmlIds = allContent
                    .filter { it.type == ContentItemType.HTML_PACKAGE }
                    .map { it.contentId ?: it.id }
                try {
                    val activeDirNames = activeHtmlIds.map { HtmlPackageManager.directoryNameFor(it) }.toSet()
                    // listFiles returns null when the directory is missing or unreadable, and then
                    // nothing is pruned.
                    htmlPackageManager.packagesDir.listFiles()?.forEach { file ->
                        if (file.isDirectory && !activeDirNames.contains(file.name)) {
                            file.deleteRecursively()
                            Timber.d("Pruned stale HTML package: ${file.name}")
                        }
                    }
                } catch (e: Exception) {
                    // A pruning failure is only logged and the load still succeeds. pruneCache
                    // sits outside this try, so an exception from it fails the whole load.
                    Timber.e(e, "Failed to prune HTML packages")
                }
            }

            updatePlaybackState()
            Timber.d("Layout loaded successfully with ${newPlayers.size} zone players")
            Result.success(Unit)
        } catch (e: Exception) {
            Timber.e(e, "Failed to load layout")
            Result.failure(e)
        }
    }

    /**
     * Load a new layout while content is playing:
     * skips the reload if the content and version are unchanged,
     * otherwise pre-downloads the media and then performs a fresh load
     */
    private suspend fun loadLayoutInBackground(layout: Layout): Result<Unit> {
        return try {
            Timber.d("SYNC: Background loading: ${layout.name} v${layout.version} with ${layout.zones.size} zones")

            hasMultiscreenContent(layout)
            applyMultiscreenState()

            val currentLayout = _currentLayout.value
            if (currentLayout != null) {
                // Both lists are sorted by id so zip pairs zones with the same id, whatever their
                // order in the layout. Zones [b, a] and [a, b] with equal content count as
                // unchanged.
                val currentZones = currentLayout.zones.sortedBy { it.id }
                val newZones = layout.zones.sortedBy { it.id }
                val versionChanged = currentLayout.version != layout.version
                if (versionChanged) {
                    Timber.d("SYNC: Screen version changed: ${currentLayout.version} -> ${layout.version}, performing fresh reload")
                }

                // Content counts as unchanged only if the zone count matches, the ids match
                // pairwise after sorting, and every zone's signature is equal.
                val contentUnchanged = currentZones.size == newZones.size &&
                    currentZones.zip(newZones).all { (oldZone, newZone) ->
                        oldZone.id == newZone.id && zoneContentSignature(oldZone) == zoneContentSignature(newZone)
                    }
                // A version change alone forces a reload, even when every signature matches.
                if (contentUnchanged && !versionChanged) {
                    Timber.d("SYNC: Layout content unchanged (v${layout.version}), skipping reload. Playing: ${currentZones.flatMap { zone -> zone.contentItems }.joinToString(", ") { it.title ?: it.id }}")
                    hasMultiscreenContent(layout)
                    applyMultiscreenState()
                    return Result.success(Unit)
                }

                Timber.d("SYNC: Layout content changed, performing fresh reload. New items: ${newZones.flatMap { zone -> zone.contentItems }.joinToString(", ") { it.title ?: it.id }}")
            }

            withContext(Dispatchers.IO) {
                preDownloadLayoutMedia(layout)
            }

            // Media is fetched before this call, so it is already cached when the old players are
            // released. A failed download is only logged and does not stop the reload.
            loadLayoutInternal(layout, forceFreshLoad = true)
        } catch (e: Exception) {
            Timber.e(e, "Failed to load layout in background")
            Result.failure(e)
        }
    }

    /**
     * Download the media and HTML packages of a layout before it is shown
     */
    private suspend fun preDownloadLayoutMedia(layout: Layout) {
        val allItems = layout.zones.flatMap { it.contentItems }
        Timber.d("Pre-downloading media for ${allItems.size} items in layout ${layout.name}")
        for (item in allItems) {
            // LIVE_ONLY items and items without a URL are never pre-downloaded.
            if (item.deliveryMode == DeliveryMode.LIVE_ONLY) continue
            val url = item.url ?: continue
            try {
                if (item.type == ContentItemType.HTML_PACKAGE) {
                    htmlPackageManager.downloadAndExtract(url, item.contentId ?: item.id, item.indexPath, item.version, null)
                        .onFailure { Timber.e(it, "Pre-download failed for package ${item.title}") }
                } else if (item.mimeType?.startsWith("video/") == true || item.mimeType?.startsWith("image/") == true) {
                    videoCacheManager.cacheMedia(url, item.mimeType?.startsWith("video/") == true, null)
                        .onFailure { Timber.e(it, "Pre-download failed for ${item.title}") }
                }
            } catch (e: Exception) {
                Timber.e(e, "Pre-download failed for ${item.title}")
            }
        }
        Timber.d("Pre-download complete for layout ${layout.name}")
    }

    /**
     * Check if a layout contains any multiscreen content
     */
    private fun hasMultiscreenContent(layout: Layout): Boolean =
        layout.zones.any { zone -> zone.contentItems.any { it.isMultiscreen } }

    /**
     * Signature of a zone's content used to detect changes; URL query strings are ignored
     */
    private fun zoneContentSignature(zone: Zone): List<List<Any?>> =
        zone.contentItems.map { item ->
            listOf(
                item.id,
                item.title,
                item.url?.substringBefore("?"),
                item.duration,
                item.order,
                item.type,
                item.mimeType,
                item.isMultiscreen,
                item.version,
            )
        }

    /**
     * Apply multiscreen state when the multiscreen info changes
     */
    private fun applyMultiscreenState() {
        val info = multiscreenInfo
        val shouldUseMultiscreen = info != null
        Timber.d("SYNC: WebSocket state check - multiscreenInfo=${info != null}, shouldUse=$shouldUseMultiscreen")
        if (!shouldUseMultiscreen) {
            // Clearing the key makes the next non-null info always re-initialize, even when it
            // equals the last one.
            multiscreenSyncKey = null
            // A socket a screen-sync group still uses stays open; leaving the group closes it.
            if (webSocketMultiscreenManager.isMultiscreenActive() && screenSyncInfo == null) {
                Timber.d("Disabling WebSocket multiscreen mode (no multiscreen display)")
                webSocketMultiscreenManager.disconnect()
            }
            return
        }

        val multiscreenInfo = info!!
        val screenCount = multiscreenInfo.screenCount ?: 2
        // The key joins displayId, isPrimaryScreen and screenCount, for example "7:true:2".
        // Repeated info with the same key is a no-op while the WebSocket is active.
        val newSyncKey = "${multiscreenInfo.displayId}:${multiscreenInfo.isPrimaryScreen}:$screenCount"

        if (multiscreenSyncKey == newSyncKey && webSocketMultiscreenManager.isMultiscreenActive()) {
            return
        }

        Timber.d("Initializing multiscreen mode from API: displayId=${multiscreenInfo.displayId}, isPrimary=${multiscreenInfo.isPrimaryScreen}")
        multiscreenSyncKey = newSyncKey

        coroutineScope.launch {
            webSocketMultiscreenManager.initializeWebSocketMultiscreen(
                displayId = multiscreenInfo.displayId.toString(),
                isPrimaryScreen = multiscreenInfo.isPrimaryScreen,
                screenCount = screenCount,
                primaryScreenId = multiscreenInfo.primaryScreenId
            )
        }

        // Register multiscreen content callback for PRIMARY devices only
        if (multiscreenInfo.isPrimaryScreen) {
            Timber.d("SYNC: Registering multiscreen content callback for PRIMARY device (displayId=${multiscreenInfo.displayId})")
            // The content callback is registered only on the primary screen. Secondary screens get
            // no callback here.
            multiscreenContentHandler.setOnMultiscreenContentCallback {
                updatePlaybackState()
            }
        } else {
            Timber.d("SYNC: NOT registering multiscreen content callback for SECONDARY device (displayId=${multiscreenInfo.displayId})")
        }

        // Set MultiscreenCoordinator state
        Timber.d("Initializing multiscreen mode: displayId=${multiscreenInfo.displayId}, isPrimary=${multiscreenInfo.isPrimaryScreen}")
        multiscreenManager.multiscreenInfo.value = multiscreenInfo
        multiscreenManager.isInitialized.value = true
        Timber.d(
            ("\n            [MULTISCREEN] Mode Activated\n            Display ID: ${multiscreenInfo.displayId}" +
                "\n            Role: ${if (multiscreenInfo.isPrimaryScreen) "PRIMARY" else "SECONDARY"}" +
                "\n            Screen Count: ${multiscreenInfo.screenCount ?: "unknown"}\n        ").trimIndent()
        )

        // Start periodic clock sync
        val clockSync = multiscreenManager.clockSync
        // isSyncing is set before the loop is launched, so a second call arriving before the loop
        // starts does not begin another one.
        if (clockSync.isSyncing) {
            Timber.d("Clock sync already running")
        } else {
            clockSync.isSyncing = true
            Timber.d("Starting periodic clock sync (interval: ${clockSync.syncIntervalMs}ms)")
            coroutineScope.launch(Dispatchers.IO) {
                startPeriodicSync(clockSync)
            }
        }

        if (multiscreenInfo.isPrimaryScreen) {
            Timber.d("Initializing as PRIMARY screen")
            if (!multiscreenInfo.isPrimaryScreen) Timber.w("ScheduleCoordinator initialized on non-primary screen")
            Timber.d("ScheduleCoordinator initialized for display ${multiscreenInfo.displayId}")
        } else {
            Timber.d("Initializing as SECONDARY screen - using WebSocket for multiscreen sync")
            Timber.d("Secondary screen will use WebSocket for multiscreen coordination")
        }
    }

    /**
     * Update overall playback state from zone states
     */
    private fun updatePlaybackState() {
        // Runs later on the main scope, so it reads players and states as they are when the
        // coroutine runs, not when this is called.
        coroutineScope.launch {
            val players = _zonePlayers.value.values
            val states = players.map { it.state.value }
            val playingZones = states.count { it is PlaybackState.Playing }
            val errorZones = states.count { it is PlaybackState.Error }
            val bufferingZones = states.count { it is PlaybackState.Buffering }
            // True when at least one zone is playing, even if other zones are in error or
            // buffering.
            val isPlaying = playingZones > 0

            _playbackState.value = MultiZonePlaybackState(
                players.size,
                errorZones,
                bufferingZones,
                _zoneContentItems.value.size,
                isPlaying,
            )
        }
    }

    /**
     * Play all zones
     */
    override suspend fun playAll(): Result<Unit> {
        return try {
            _zonePlayers.value.values.forEach { it.play() }
            updatePlaybackState()
            Result.success(Unit)
        } catch (e: Exception) {
            Timber.e(e, "Failed to play all zones")
            Result.failure(e)
        }
    }

    /**
     * Pause all zones
     */
    override suspend fun pauseAll(): Result<Unit> {
        return try {
            _zonePlayers.value.values.forEach { it.pause() }
            updatePlaybackState()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun releaseAll() {
        try {
            Timber.d("Releasing all zone players and clearing state")

            // Release all zone-specific players
            _zonePlayers.value.values.forEach { player ->
                player.release()
            }

            // Clear state
            _zonePlayers.value = emptyMap()
            _currentLayout.value = null
            _zoneContentItems.value = emptyMap()
            // multiscreenInfo is not cleared here, so a WebSocket multiscreen connection stays up
            // when info is still present.
            applyMultiscreenState()

            // Release pooled players
            zonePlayerPool.releaseAll()
            updatePlaybackState()

            Timber.d("All zone players released and state cleared")
        } catch (e: Exception) {
            Timber.e(e, "Failed to release all zone players")
        }
    }

    override suspend fun reinitializeMultiscreen() {
        try {
            // Re-initialize for multiscreen mode
            val info = multiscreenManager.multiscreenInfoFlow.value
            // Multiscreen info takes precedence. Screen sync is reconnected only when there is
            // none and the sync mode is not schedule.
            if (info != null) {
                Timber.d("Reinitializing WebSocket multiscreen connection")
                webSocketMultiscreenManager.initializeWebSocketMultiscreen(
                    displayId = info.displayId.toString(),
                    isPrimaryScreen = info.isPrimaryScreen,
                    screenCount = info.screenCount ?: 2,
                    primaryScreenId = info.primaryScreenId
                )
                return
            }

            // If not in multiscreen mode, check if we need to reconnect for screen sync
            val syncInfo = screenDisplaySyncService.syncInfoFlow.value
            if (syncInfo == null || syncInfo.syncMode == "schedule") {
                Timber.w("No multiscreen info available for reinitialization")
                return
            }
            Timber.i("SCREEN-SYNC: Reinitializing WebSocket for screen sync after screen wake (syncId=${syncInfo.syncId})")
            webSocketMultiscreenManager.initializeWebSocketMultiscreen(
                displayId = syncInfo.syncId.toString(),
                isPrimaryScreen = syncInfo.isPrimary,
                screenCount = syncInfo.screenCount ?: 2,
                primaryScreenId = null
            )
            // Resubscribes right after reconnecting, since the subscription is not restored by
            // initialization.
            screenSyncManager.subscribeScreenSync(syncInfo.syncId)
        } catch (e: Exception) {
            Timber.e(e, "Failed to reinitialize WebSocket multiscreen")
        }
    }

    /**
     * Shows a multiscreen content item as an overlay. Steps run in a fixed order: skip if this
     * content's overlay is already active, move the other zones off multiscreen items, load the
     * fullscreen-zone player, then show the overlay through the WebSocket path or the single-device
     * overlay manager.
     */
    suspend fun showOverlay(item: ZoneContentItem) {
        val overlayManager = this.overlayManager
        val contentIdStr = item.id.toString()

        // Check if overlay is already active for this content to prevent duplicates
        val currentOverlays = overlayManager.activeOverlays.value
        // Ids are compared as strings. Only an active overlay blocks a repeat, so an inactive one
        // with the same id does not.
        if (currentOverlays.any { it.content.id.toString() == contentIdStr && it.isActive }) {
            AppLogger.logger.d("OVERLAY: Overlay already active for content: ${item.id}")
            return
        }

        AppLogger.logger.d("OVERLAY: Showing overlay for multiscreen content: ${item.title}")

        AppLogger.logger.d("OVERLAY: Advancing regular zone players to next non-multiscreen item")

        // Advance all NON-fullscreen zone players to their next non-multiscreen content
        _zonePlayers.value.forEach { (zoneId, zonePlayer) ->
            // Skip fullscreen-zone - we're re-loading it with content
            if (zoneId != "fullscreen-zone") {
                // Each zone advances in its own coroutine and run() does not wait for them, so the
                // fullscreen load and overlay display can happen before any zone has finished.
                coroutineScope.launch {
                    // The loop is capped at 10 passes so a zone holding only multiscreen items
                    // cannot spin forever. A null current item ends the loop after one pass
                    // without seeking.
                    var attempts = 0
                    val maxAttempts = 10

                    // Skip multiscreen items until we find a non-multiscreen one
                    do {
                        val currentItem = zonePlayer.syncFlow.value
                        if (currentItem != null && !currentItem.isMultiscreen) {
                            AppLogger.logger.d("OVERLAY: Reset zone $zoneId to first non-multiscreen item: ${currentItem.title}")
                            break
                        }
                        if (currentItem != null && currentItem.isMultiscreen) {
                            AppLogger.logger.d("OVERLAY: Skipping multiscreen item ${currentItem.title}, advancing to next")
                            // Skip to next item
                            zonePlayer.next()
                        }
                        attempts++
                    } while (attempts < maxAttempts && currentItem != null && currentItem.isMultiscreen)

                    // The loop ends early through break, or through a null item at attempts 1, so
                    // this warns only after 10 passes that all saw multiscreen items.
                    if (attempts >= maxAttempts) {
                        AppLogger.logger.w("OVERLAY: Could not find non-multiscreen item after $maxAttempts attempts")
                    }
                }
            }
        }

        loadFullscreenZonePlayer(item)

        // Use WebSocket overlay system for multiscreen
        val isActive = webSocketMultiscreenManager.isMultiscreenActive()
        // duration is in milliseconds and item.duration defaults to 10, so a null duration gives
        // 10_000 and 15 gives 15_000.
        if (isActive) {
            AppLogger.logger.d("OVERLAY: Using WebSocket overlay system")

            // Show overlay via WebSocket manager
            // This will handle primary/secondary device logic and broadcast to others
            val duration = (item.duration ?: 10) * 1000L

            val webSocketOverlayManager = this.webSocketOverlayManager
            val multiscreenManager = webSocketOverlayManager.multiscreenManager
            val scope = webSocketOverlayManager.scope

            if (!multiscreenManager.isMultiscreenActive()) {
                // Not in multiscreen mode, show locally
                AppLogger.logger.d("Showing overlay locally: ${item.id}")
                scope.launch {
                    val now = Instant.now()
                    webSocketOverlayManager.activeOverlay.value = OverlayDisplayState(
                        content = item,
                        startTime = now,
                        endTime = now.plusMillis(duration),
                        duration = duration,
                        isPrimaryDevice = true,
                        isVisible = true
                    )

                    // Auto-hide after duration
                    delay(duration)
                    // The overlay is cleared only if it still shows this item, so a newer overlay
                    // set during the delay stays.
                    if (webSocketOverlayManager.activeOverlay.value?.content?.id == item.id) {
                        webSocketOverlayManager.activeOverlay.value = null
                    }
                }
            } else {
                // The auto-clear is scheduled on both primary and secondary devices.
                scope.launch {
                    // Clear the overlay once its duration has passed
                    delay(duration)
                    if (webSocketOverlayManager.activeOverlay.value?.content?.id == item.id) {
                        webSocketOverlayManager.activeOverlay.value = null
                    }
                }
                if (multiscreenManager.isPrimaryDisplay) {
                    // Primary device triggers overlay via WebSocket
                    AppLogger.logger.d("Primary device triggering overlay via WebSocket: contentId=${item.id}, title=${item.title}")
                    if (!multiscreenManager.isPrimaryDisplay) {
                        AppLogger.logger.w("Only primary device can trigger overlays via WebSocket")
                    } else {
                        val webSocketClient = multiscreenManager.webSocketClient
                        if (!webSocketClient.isConnected()) {
                            AppLogger.logger.w("WebSocket not connected, cannot trigger overlay")
                        } else {
                            val currentTime = System.currentTimeMillis()
                            // The cast throws if the value is not a Number. For example,
                            // currentTime 1_000_000 and sequence 5 give a triggerTime of 1_000_005
                            // and a scheduledStartTime of 1_001_005.
                            val sequence = webSocketClient.messageSequence.value as Number
                                val triggerTime = currentTime + sequence.toLong()
                            val scheduledStartTime = triggerTime + 1000 // 1 second buffer
                            val message = ShowOverlayMessage(
                                contentId = item.id,
                                duration = duration,
                                startTime = scheduledStartTime,
                                serverTime = triggerTime
                            )
                            webSocketClient.sendDirectMessage(message)

                            // Also trigger locally
                            multiscreenManager.triggerLocalOverlay(item, duration)

                            AppLogger.logger.d("Triggered overlay via WebSocket: ${item.id} at $scheduledStartTime")
                        }
                    }
                } else {
                    AppLogger.logger.d("Secondary device registered overlay: ${item.id}")
                }
            }

            AppLogger.logger.d("OVERLAY: Overlay displayed successfully")
        } else {
            // Single device mode - use standard overlay manager
            val now = Instant.now()
            // This path takes whole seconds, not milliseconds, and defaults to 10.
            val durationSeconds = item.duration ?: 10

            overlayManager.displayOverlay(item, now, durationSeconds.toInt())

            AppLogger.logger.d("OVERLAY: Overlay displayed successfully")
        }
    }

    /** Gets or creates the "fullscreen-zone" player, which the overlay view draws, and loads [item] into it. */
    suspend fun loadFullscreenZonePlayer(item: ZoneContentItem) {
        // Get or create fullscreen-zone player
        val existingFullscreenPlayer = _zonePlayers.value["fullscreen-zone"]

        // Position and size are fractions from 0 to 1, so this covers the whole screen, and zIndex
        // 1000 places it above the regular zones. A player reloads the zone it was built with, so
        // it is reused only while that zone holds this item.
        val synthZone = Zone(
            id = "fullscreen-zone",
            layoutId = "overlay-layout",
            name = "Fullscreen Zone",
            xPercent = 0.0f,
            yPercent = 0.0f,
            widthPercent = 1.0f,
            heightPercent = 1.0f,
            zIndex = 1000,
            contentItems = listOf(item),
            transitionType = TransitionType.NONE,
            transitionDurationMs = 0,
            createdAt = Instant.now(),
            updatedAt = Instant.now()
        )

        // loadContent runs before play so the skip lands on freshly synced content. Failures are
        // logged and not rethrown.
        if (existingFullscreenPlayer != null && existingFullscreenPlayer.zone.contentItems.singleOrNull()?.id == item.id) {
            // Re-use existing player - force it to reload content
            AppLogger.logger.d("OVERLAY: Reusing existing fullscreen-zone player")
            coroutineScope.launch {
                try {
                    // Sync to get fresh content
                    existingFullscreenPlayer.loadContent()
                    existingFullscreenPlayer.play()
                    AppLogger.logger.d("OVERLAY: Reloaded content into existing fullscreen-zone player")
                } catch (e: Exception) {
                    AppLogger.logger.e(e, "OVERLAY: Failed to reload content")
                }
            }
        } else {
            // Create new player
            val fullscreenPlayer = zonePlayerPool.getOrCreatePlayer(synthZone)
            // The map is copied and reassigned so the StateFlow sees a new, unequal value and
            // notifies collectors. Changing the current map in place would emit nothing.
            val targetMap = _zonePlayers.value.toMutableMap()
            targetMap.put("fullscreen-zone", fullscreenPlayer)
            _zonePlayers.value = targetMap
            AppLogger.logger.d("OVERLAY: Created new fullscreen-zone player")

            // Load the content into the newly created player
            coroutineScope.launch {
                try {
                    fullscreenPlayer.loadContent()
                    fullscreenPlayer.play()
                    AppLogger.logger.d("OVERLAY: Loaded content into new fullscreen-zone player")
                } catch (e: Exception) {
                    AppLogger.logger.e(e, "OVERLAY: Failed to load content")
                }
            }
        }
    }

    private suspend fun advanceZone(zone: ZonePlayerController, zoneKey: String) {
        zone.next()
        AppLogger.instance.d("OVERLAY: Advanced zone $zoneKey, now resuming playback")
        zone.play()
    }

    suspend fun resumeRegularPlayback() {
        val currentState = _zonePlayers.value

        AppLogger.instance.d("OVERLAY: Resuming regular playback after overlay hidden")

        // Advance all regular zones to their next items
        for ((zoneId, player) in currentState) {
            if (zoneId == "fullscreen-zone") continue

            AppLogger.instance.d("OVERLAY: Advancing zone $zoneId to next item after multiscreen")

            // Each zone advances in its own coroutine on the manager scope, so run returns before
            // any zone has advanced and one slow zone does not hold up the rest.
            coroutineScope.launch {
                advanceZone(player, zoneId)
            }
        }
    }

    // Runs the return to regular playback on the main thread
    internal suspend fun zonePlayerCoroutine() = withContext(Dispatchers.Main) {
        resumeRegularPlayback()
    }

    /**
     * Set up combine for active zone tracking: collects the zones' active flags and emits the set
     * of active zone IDs. Suspends for as long as the combined flow runs. combine emits nothing
     * until every zone's statusFlow has emitted once, so activeZoneIdsState stays unchanged until
     * then.
     */
    private suspend fun zoneReflowSetup(zones: Map<String, ZonePlayerController>) {
        // Map each zone's active state to a (zoneId, active) pair
        val zoneStateFlows = zones.entries.map { (zoneId, controller) ->
            controller.statusFlow.map { zoneId to it }
        }

        AppLogger.d("ZONE-REFLOW: Setting up combine for ${zoneStateFlows.size} zone players: ${zones.keys}")

        // Combine all zone flows to track active zones
        combine(*zoneStateFlows.toTypedArray()) { zoneStates ->
            val activeIds = zoneStates
                .filter { it.second }
                .map { it.first }
                .toSet()

            AppLogger.d("ZONE-REFLOW: combine emitted: pairs=${zoneStates.toList()}, activeIds=$activeIds")
            activeIds
        }.collect { activeIds ->
            activeZoneIdsState.value = activeIds
            AppLogger.i("ZONE-REFLOW: Active zone IDs updated: $activeIds (all zones: ${zones.keys})")
        }
    }
}
