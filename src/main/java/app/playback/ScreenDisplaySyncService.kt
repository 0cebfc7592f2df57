/*
 * Pulls a screen's display configuration from the CMS endpoint, or from a bundled asset, and
 * applies it to the device, the layout store and a set of observable flows. The API path runs
 * syncFromStoredSettings, then syncFromApi, then processScreenDisplayResponse. That last step
 * updates device config, proof-of-play tracking, rotation, resolution, clock offset and the
 * multiscreen and sync-group flows. It then maps, saves and activates the Layout, and emits a
 * refresh event only when the layout's version or content signature differs from the last one
 * seen. The schedule graph is fetched separately with an ETag conditional GET and cached in its
 * own StateFlow. The singleton keeps lastProofOfPlayEnabled, lastVersion, lastContentSignature and
 * etag across calls, so results depend on the order of earlier syncs.
 */
package app.playback

import layout.LayoutRepository
import app.util.AppLogger
import app.schedule.NtpSyncManager
import app.server.time.MultiscreenInfo
import io.brararen.domain.model.AppConfig
import io.brararen.domain.model.Layout
import io.brararen.domain.model.ScheduleGraph
import io.brararen.domain.model.ScreenSyncInfo
import io.brararen.network.api.ScreenData
import io.brararen.network.api.ScreenDisplayApi
import io.brararen.network.api.ScreenDisplayResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import layout.repository.ApiSettingsRepository
import layout.repository.ProofOfPlayRepository
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Response

/**
 * Syncs display configuration from the CMS API.
 * 
 * Fetches content from CMS and converts to local Layout.
 * Can also load from a local file for development.
 */
@Singleton
class ScreenDisplaySyncService @Inject constructor(
    private val screenDisplayApi: ScreenDisplayApi,
    private val screenDisplayMapper: LayoutResolver,
    private val layoutRepository: LayoutRepository,
    private val localLoader: LocalScreenDisplayLoader,
    private val apiSettingsRepository: ApiSettingsRepository,
    private val appConfig: AppConfig,
    private val ntpSyncManager: NtpSyncManager,
    private val scheduleGraphMapper: ScheduleGraphMapper,
    private val proofOfPlayTracker: ProofOfPlayTracker,
    private val proofOfPlayRepository: ProofOfPlayRepository,
) {
    // Scope owned by the service for background work
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Last observed CMS proof_of_play_enabled value (null = not yet seen).
    private var lastProofOfPlayEnabled: Boolean? = null

    // When the layout content last changed
    var lastPublishedAt: Long = 0
        /**
         * Wall-clock milliseconds of the last detected change. Set by processScreenDisplayResponse
         * when the version or signature differs, and by syncFromLocalFile when only the version
         * differs; stays 0 until the first change.
         */
        private set

    // Last synced layout version
    var lastVersion: String? = null
        /**
         * Null until the first sync that emits or records a change, so the first comparison
         * against any layout version counts as changed.
         */
        private set

    // Track layout content signature, not just version, so content item changes trigger refresh.
    private var lastContentSignature: String? = null

    // ETag for conditional GET on schedule endpoint
    private var etag: String? = null

    /**
     * Acts only on transitions of the CMS flag. With no prior value, true enables tracking at
     * once, and false disables it at once with no flush, since wasEnabled is null. A later
     * true-to-false change flushes first, then disables.
     */
    private fun applyProofOfPlaySetting(data: ScreenData) {
        val enabled = data.proofOfPlayEnabled
        // The same value on every sync returns here, so the tracker is not reconfigured on each
        // poll.
        if (lastProofOfPlayEnabled == enabled) return
        val wasEnabled = lastProofOfPlayEnabled
        lastProofOfPlayEnabled = enabled
        if (!enabled && wasEnabled == true) {
            // POP was turned off by CMS: flush buffered events before stopping tracking
            AppLogger.log.i("Proof-of-play disabled by CMS - flushing buffered events before stopping")
            // Runs on serviceScope so the sync caller does not wait for the flush;
            // setTrackingEnabled(false) sits outside the try, so tracking is turned off whether or
            // not the flush succeeds.
            serviceScope.launch {
                try {
                    proofOfPlayRepository.syncUnsyncedEvents(100)
                    AppLogger.log.d("Final proof-of-play flush complete after CMS disable")
                } catch (e: Throwable) {
                    AppLogger.log.w(e, "Final proof-of-play flush failed - events will retry via worker")
                }
                proofOfPlayTracker.setTrackingEnabled(false)
            }
        } else {
            proofOfPlayTracker.setTrackingEnabled(enabled)
        }
    }

    /**
     * Joins each zone's items into one string, so any field change in an item changes the result.
     * Zones are sorted by id, so zone list order does not matter, but items keep list order, so
     * reordering items does. For a zone "z1" with one item id 5, output starts "|z1;5,".
     */
    private fun buildLayoutSignature(layout: Layout): String {
        return buildString {
            layout.zones.sortedBy { it.id }.forEach { zone ->
                append('|')
                append(zone.id)
                zone.contentItems.forEach { item ->
                    append(';')
                    append(item.id)
                    append(',')
                    append(item.title)
                    append(',')
                    // The query string is dropped, so URLs differing only after "?" (e.g.
                    // "a.mp4?t=1" and "a.mp4?t=2") give the same signature. A URL without "?" is
                    // kept whole, and a null URL is appended as the text "null".
                    append(item.url?.substringBefore("?"))
                    append(',')
                    append(item.duration)
                    append(',')
                    append(item.order)
                    append(',')
                    append(item.type)
                    append(',')
                    append(item.mimeType)
                    append(',')
                    append(item.isMultiscreen)
                    append(',')
                    append(item.version)
                }
            }
        }
    }

    /**
     * Default MutableSharedFlow has no replay and no buffer: emit suspends until current
     * subscribers take the event, and an emit with no subscribers is lost, so late collectors miss
     * earlier refreshes.
     */
    private val _layoutRefreshEvents = MutableSharedFlow<Unit>()
    val layoutRefreshFlow: SharedFlow<Unit> = _layoutRefreshEvents

    // Multiscreen info: emits whenever API sync response contains multiscreen display data
    // null value = non-multiscreen (single screen)
    private val _multiscreenFlow = MutableStateFlow<MultiscreenInfo?>(null)
    /**
     * Being a StateFlow, assigning a value equal to the current one emits nothing, so collectors
     * see only actual changes.
     */
    val multiscreenFlow: StateFlow<MultiscreenInfo?> = _multiscreenFlow.asStateFlow()

    // Sync info: emits whenever API sync response contains screen sync data
    // null value = not in a cloud sync group
    private val _syncInfoFlow = MutableStateFlow<ScreenSyncInfo?>(null)
    val syncInfoFlow: StateFlow<ScreenSyncInfo?> = _syncInfoFlow.asStateFlow()

    // Schedule graph: emits whenever schedule API returns new data (304 = no change)
    private val _scheduleGraphFlow = MutableStateFlow<ScheduleGraph?>(null)
    /**
     * Updated only by syncScheduleFromApi on a 200 with a body; it also serves as the cache
     * returned on 304.
     */
    val scheduleGraphFlow: StateFlow<ScheduleGraph?> = _scheduleGraphFlow.asStateFlow()

    /**
     * Process a 200 API response: map to Layout and persist.
     */
    suspend fun processScreenDisplayResponse(
        response: Response<ScreenDisplayResponse>,
        screenId: String,
        requestStartMs: Long,
        requestEndMs: Long,
    ): Result<Unit> {
        // Every body()!! throws NullPointerException on an empty body, which the catch below turns
        // into Result.failure.
        return try {
            AppLogger.log.d("CMS API screen object: rotation=${response.body()!!.data.screen.rotation}, screenId=${response.body()!!.data.screen.id}")
            AppLogger.log.d("CMS API screen data: ${response.body()!!.data.screen}")
            // Update device config from API response
            appConfig.updateFromScreenData(response.body()!!.data.screen)
            applyProofOfPlaySetting(response.body()!!.data.screen)
            // Sync screen rotation from CMS to override local preference
            response.body()!!.data.screen.rotation?.let { rotation ->
                apiSettingsRepository.updateScreenRotation(rotation)
                AppLogger.log.d("Updated screen rotation from CMS: $rotation degrees")
            }
            // The override is set only when both dimensions are present and positive; for example
            // 1920x0 is ignored and any earlier override stays in place.
            val scr = response.body()!!.data.screen
            val resW = scr.resolutionWidth
            val resH = scr.resolutionHeight
            if (resW != null && resW > 0 && resH != null && resH > 0) {
                apiSettingsRepository.setScreenResolution(resW, resH)
                AppLogger.log.d("Updated screen resolution override from CMS: ${resW}x${resH}")
            }
            // Sync clock with server time from API metadata
            response.body()!!.data.metadata.serverTimeUnixMs?.let { serverTimeMs ->
                ntpSyncManager.applyApiServerTime(
                    serverTimeMs = serverTimeMs,
                    clientSendMs = requestStartMs,
                    clientReceiveMs = requestEndMs
                )
                AppLogger.log.d("Synced clock with API server time: offset=${ntpSyncManager.offsetMs}ms")
            }
            // Detect multiscreen configuration from API response
            val screenData = response.body()!!.data
            val multiscreenDisplay = screenData.multiscreenDisplay
            val screenVersion = screenData.screen.version

            // Debug: Log full multiscreen data including position field
            AppLogger.log.d("🔍 API SYNC - screenDisplayData.multiscreenDisplay = $multiscreenDisplay, screen version = $screenVersion")
            AppLogger.log.d(
                "API-SYNC: screen=${screenData.screen.id} v$screenVersion, " +
                "content=${screenData.contentType} id=${screenData.content.id} '${screenData.content.name ?: screenData.content.title}' v${screenData.content.version}, " +
                "items=${screenData.content.items?.size ?: 0}"
            )
            AppLogger.log.d("🔍 FULL MULTISCREEN API DATA: displayId=${multiscreenDisplay?.displayId}, isPrimaryScreen=${multiscreenDisplay?.isPrimaryScreen}, position=${multiscreenDisplay?.position}, screenCount=${multiscreenDisplay?.screenCount}, primaryScreenId=${multiscreenDisplay?.primaryScreenId}")

            // Example of the fallback: position null, memberScreenIds [12, 7, 30] and screenId "7"
            // give position 1. With screenId "40" or no member list, a primary screen gets 0 and a
            // secondary gets null.
            if (multiscreenDisplay != null) {
                // CMS may omit position: derive it from the sync group's memberScreenIds,
                // else fall back to 0 for the primary screen and null for secondaries.
                val displayPosition = multiscreenDisplay.position ?: run {
                    val memberScreenIds = screenData.screenSync?.memberScreenIds
                    // A non-numeric screenId yields null here, which skips the member lookup and
                    // goes straight to the primary/secondary fallback.
                    val screenIdInt = screenId.toIntOrNull()
                    if (memberScreenIds != null && screenIdInt != null) {
                        val index = memberScreenIds.indexOf(screenIdInt)
                        if (index >= 0) {
                            AppLogger.log.d(
                                "🔍 MULTISCREEN position not sent by CMS, derived from " +
                                    "memberScreenIds: screenId=$screenId -> position=$index"
                            )
                            index
                        } else {
                            AppLogger.log.d(
                                "🔍 MULTISCREEN position not sent by CMS and screenId=$screenId " +
                                    "not found in memberScreenIds=$memberScreenIds"
                            )
                            if (multiscreenDisplay.isPrimaryScreen) 0 else null
                        }
                    } else {
                        AppLogger.log.d(
                            "🔍 MULTISCREEN position not sent by CMS and no memberScreenIds available; " +
                                "falling back to 0 for primary, null for secondary"
                        )
                        if (multiscreenDisplay.isPrimaryScreen) 0 else null
                    }
                }
                val multiscreenInfo = MultiscreenInfo(
                    displayId = multiscreenDisplay.displayId,
                    isPrimaryScreen = multiscreenDisplay.isPrimaryScreen,
                    position = displayPosition,
                    screenCount = multiscreenDisplay.screenCount,
                    primaryScreenId = multiscreenDisplay.primaryScreenId,
                    scheduleId = screenData.schedule.id
                )
                // Overwritten on every processed response, so a screen removed from a multiscreen
                // group drops back to null on the next sync.
                _multiscreenFlow.value = multiscreenInfo
                AppLogger.log.d("🔍 MULTISCREEN DETECTED: displayId=${multiscreenInfo.displayId}, isPrimary=${multiscreenInfo.isPrimaryScreen}, position=${multiscreenInfo.position}, scheduleId=${multiscreenInfo.scheduleId}")
            } else {
                AppLogger.log.d("🔍 NO MULTISCREEN DATA in API response")
                _multiscreenFlow.value = null // Non-multiscreen device
            }

            // Extract sync info and emit to syncInfoFlow
            val syncGroup = screenData.screenSync
            // Sync-group info is replaced wholesale from each response; absence of screenSync
            // clears it, with the log only noting a clear when something was previously set.
            if (syncGroup != null) {
                _syncInfoFlow.value = ScreenSyncInfo(
                    syncId = syncGroup.syncId,
                    isPrimary = syncGroup.isPrimary,
                    primaryScreenId = syncGroup.primaryScreenId,
                    syncMode = syncGroup.syncMode,
                    screenCount = syncGroup.screenCount,
                    memberScreenIds = syncGroup.memberScreenIds,
                    scheduleStartTimeMs = syncGroup.scheduleStartTimeMs
                )
                AppLogger.log.w("SCREEN-SYNC: Detected sync group - syncId=${syncGroup.syncId}, isPrimary=${syncGroup.isPrimary}, syncMode=${syncGroup.syncMode}, screenCount=${syncGroup.screenCount}")
            } else {
                // Clear sync info when device is removed from sync group
                if (_syncInfoFlow.value != null) {
                    AppLogger.log.d("SCREEN-SYNC: No sync group in API response, clearing previous sync info")
                }
                _syncInfoFlow.value = null
            }

            // Map API response to Layout
            val layout = screenDisplayMapper.toLayout(response.body()!!.data)
                ?: return Result.failure(Exception("Failed to map API response to layout"))

            // Check if layout exists
            val existing = layoutRepository.getLayoutById(layout.id).first()

            // Save to repository
            val result = if (existing != null) {
                AppLogger.log.d("Updating existing layout: ${layout.name}")
                layoutRepository.updateLayout(layout)
            } else {
                AppLogger.log.d("Creating new layout: ${layout.name}")
                layoutRepository.createLayout(layout)
            }

            // A save failure returns before activation, so the previously active layout remains
            // active.
            result.exceptionOrNull()?.let {
                AppLogger.log.e(it, "Failed to save layout from API")
                return Result.failure(it)
            }

            // Activate this layout (deactivates all others)
            layoutRepository.setActiveLayout(layout.id)
            AppLogger.log.d("Synced layout from API: ${layout.name}")

            // Emit a refresh event only when version or content signature changed
            val signature = buildLayoutSignature(layout)
            // Both must match to suppress. The first sync always emits because
            // lastContentSignature starts null and a signature is never null. Example: version "3"
            // unchanged but one item's duration 10 becoming 15 changes the signature and emits.
            if (lastVersion == layout.version && signature == lastContentSignature) {
                AppLogger.log.d("API-SYNC: Layout unchanged (v${layout.version}) — refresh event suppressed")
            } else {
                AppLogger.log.d("API-SYNC: Layout content changed (v${layout.version}) — emitting refresh event")
                lastPublishedAt = System.currentTimeMillis()
                lastVersion = layout.version
                lastContentSignature = signature
                // Tracking fields are updated before emit, so a collector reacting to the event
                // sees the new version and publish time.
                _layoutRefreshEvents.emit(Unit)
            }
            AppLogger.log.d("API-SYNC: Layout persisted and active: '${layout.name}' (layoutId=${layout.id}, v${layout.version})")

            return Result.success(Unit)
        } catch (e: Exception) {
            AppLogger.log.e(e, "Failed to process screen display response")
            Result.failure(e)
        }
    }

    /**
     * Fetch screen display from API and persist.
     * Handles 204 No Content responses.
     * @param screenId The screen identifier
     */
    suspend fun syncFromApi(
        screenId: String
    ): Result<Unit> {
        // Anything thrown by the API call itself lands in this catch; processScreenDisplayResponse
        // catches its own exceptions and returns a Result.
        return try {
            // These timestamps bracket the network call and are handed on for the server-time
            // clock adjustment.
            val requestStartMs = System.currentTimeMillis()
            val response = screenDisplayApi.getScreenDisplay(screenId)
            val requestEndMs = System.currentTimeMillis()

            // Non-2xx codes fail here before anything is applied, so device config and layout stay
            // as they were.
            if (!response.isSuccessful) {
                return Result.failure(Exception("API request failed: ${response.code()}"))
            }

            // Retrofit counts 204 as successful, so it must be checked after isSuccessful; it
            // returns success without touching the stored layout or flows.
            if (response.code() == 204) {
                AppLogger.log.w("No display configuration found for screen $screenId (204 response) — keeping existing layout")
                return Result.success(Unit)
            }

            processScreenDisplayResponse(response, screenId, requestStartMs, requestEndMs)
        } catch (e: Exception) {
            AppLogger.log.e(e, "Failed to sync from API for screen $screenId")
            Result.failure(e)
        }
    }

    /**
     * Load from local asset file (development only).
     */
    suspend fun syncFromLocalFile(): Result<Unit> {
        // Compared with the API path, this skips rotation, resolution, clock, multiscreen and
        // sync-group updates, and it has no surrounding try, so exceptions from the loader or
        // repository reach the caller.
        AppLogger.log.d("=== Starting syncFromLocalFile ===")
        val result = localLoader.loadFromAssets()

        // The return inside getOrElse exits syncFromLocalFile itself with the loader's failure;
        // only a successful response reaches the let block.
        return result.getOrElse {
            AppLogger.log.e(it, "Failed to load local file")
            return Result.failure(it)
        }.let { response ->
            AppLogger.log.d("Loader success, extracting data")
            val screenData = response.data
            AppLogger.log.d("ScreenDisplayData: contentType=${screenData.contentType}")
            // Update device config from JSON file
            appConfig.updateFromScreenData(screenData.screen)
            applyProofOfPlaySetting(screenData.screen)
            // Map API response to Layout
            val layout = screenDisplayMapper.toLayout(screenData)
            if (layout == null) {
                AppLogger.log.e("Mapper returned null layout!")
                return Result.failure(Exception("Failed to map JSON to layout"))
            }

            AppLogger.log.d("Layout mapped: id=${layout.id}, name=${layout.name}, zones=${layout.zones.size}")
            layout.zones.forEachIndexed { i, zone ->
                AppLogger.log.d("  Zone $i: ${zone.name}, items=${zone.contentItems.size}")
            }

            // Check if layout exists
            val existing = layoutRepository.getLayoutById(layout.id).first()

            // Save to repository
            val saveResult = if (existing != null) {
                AppLogger.log.d("Updating existing layout from local file: ${layout.name}")
                layoutRepository.updateLayout(layout)
            } else {
                AppLogger.log.d("Creating new layout from local file: ${layout.name}")
                layoutRepository.createLayout(layout)
            }

            saveResult.exceptionOrNull()?.let {
                AppLogger.log.e(it, "Failed to save layout from local file")
                return Result.failure(it)
            }
            AppLogger.log.d("Layout saved to repository")

            // Activate this layout
            layoutRepository.setActiveLayout(layout.id)
            AppLogger.log.d("Layout activated: ${layout.id}")

            // Update version tracking if changed
            if (lastVersion != layout.version) {
                AppLogger.log.d("Screen version changed: $lastVersion -> ${layout.version}, updating last_published_at")
                lastPublishedAt = System.currentTimeMillis()
                lastVersion = layout.version
            }

            // Emits on every successful local load, whether or not the version changed.
            _layoutRefreshEvents.emit(Unit)
            Result.success(Unit)
        }
    }

    /**
     * Sync from API using stored settings.
     */
    suspend fun syncFromStoredSettings(): Result<Unit> {
        return try {
            val settings = apiSettingsRepository.apiSettings.first()
            // When the stored settings are not configured, this returns failure without any
            // network request.
            if (!settings.isConfigured()) {
                return Result.failure(Exception("API settings not configured"))
            }

            AppLogger.log.d("Syncing from API: ${settings.getScreenDisplayUrl()}")
            syncFromApi(
                screenId = settings.screenId
            )
        } catch (e: Exception) {
            AppLogger.log.e(e, "Failed to sync from stored settings")
            Result.failure(e)
        }
    }

    /**
     * Fetch schedule graph from API (conditional GET with ETag).
     *
     * - Returns [Result.success] with the decoded [ScheduleGraph] on 200.
     * - Returns [Result.success] with the **cached** graph on 304 Not Modified.
     * - Returns [Result.success] with **null** when the response has no body;
     *   [_scheduleGraphFlow] is left untouched in that case.
     * - Returns [Result.failure] on errors and does not disturb the cached graph
     *   or [_scheduleGraphFlow].
     */
    suspend fun syncScheduleFromApi(screenId: String): Result<ScheduleGraph?> {
        return try {
            // etag is null until a 200 response carries an ETag header; after that it is sent on
            // every request.
            val response = screenDisplayApi.getScreenSchedule(screenId, etag)

            // Checked before isSuccessful because 304 is outside Retrofit's 2xx success range. The
            // cached value is null if no graph has been stored since the service was created.
            if (response.code() == 304) {
                AppLogger.log.d("Schedule graph unchanged (304), using cached version")
                return Result.success(_scheduleGraphFlow.value) // Return cached (may be null)
            }

            if (!response.isSuccessful) {
                AppLogger.log.w("Schedule API request failed: ${response.code()}")
                return Result.failure(Exception("Schedule API failed: ${response.code()}"))
            }

            val body = response.body()
            if (body == null) {
                // Empty body: treat as success and leave the cached graph untouched.
                AppLogger.log.w("Schedule API returned empty body (204)")
                return Result.success(null)
            }

            // A mapper exception is caught below, leaving both the flow and the ETag at their
            // previous values.
            val scheduleGraph = scheduleGraphMapper.toScheduleGraph(body.data)
            // The flow is updated before the ETag, so a graph is never cached under an ETag from a
            // different response.
            _scheduleGraphFlow.value = scheduleGraph

            // Update ETag
            response.headers()["ETag"]?.let {
                // Surrounding quotes are stripped, e.g. "\"abc123\"" is stored as abc123; a
                // response without an ETag header keeps the previous value.
                this@ScreenDisplaySyncService.etag = it.trim('"')
            }

            AppLogger.log.i("Schedule graph synced: ${scheduleGraph.screenSchedules.size} screen schedules, " +
                "${scheduleGraph.playlists.size} playlists, ${scheduleGraph.layouts.size} layouts, " +
                "hash=${scheduleGraph.cacheHash}")

            Result.success(scheduleGraph)
        } catch (e: Exception) {
            AppLogger.log.e(e, "Failed to sync schedule graph for screen $screenId")
            // Don't clear _scheduleGraphFlow on error — keep using cached graph
            Result.failure(e)
        }
    }

    /**
     * Sync schedule graph using stored API settings.
     */
    suspend fun syncScheduleFromStoredSettings(): Result<ScheduleGraph?> {
        // Same guard as syncFromStoredSettings: unconfigured settings fail without a request,
        // otherwise the stored screenId is passed to syncScheduleFromApi.
        return try {
            val settings = apiSettingsRepository.apiSettings.first()
            if (!settings.isConfigured()) {
                return Result.failure(Exception("API settings not configured"))
            }
            syncScheduleFromApi(
                screenId = settings.screenId
            )
        } catch (e: Exception) {
            AppLogger.log.e(e, "Failed to sync schedule from stored settings")
            Result.failure(e)
        }
    }
}
