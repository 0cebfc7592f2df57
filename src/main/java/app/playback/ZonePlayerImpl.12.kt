package app.playback

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer
import io.brararen.domain.model.ContentItemType
import io.brararen.domain.model.DeliveryMode
import io.brararen.domain.model.Zone
import io.brararen.domain.model.ZoneContentItem
import io.brararen.service.ErrorLogCaptureService
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import timber.log.Timber

/**
 * Plays a zone's content items in order. It keeps separate preload and outgoing players next to
 * the active one so it can switch between items.
 */
class ZonePlayerImpl(
    private val context: Context,
    val zone: Zone,
    private val zoneLoader: ZoneLoader,
    private val scheduleStore: HtmlPackageManager,
    private val proofOfPlayTracker: ProofOfPlayTracker,
    private val appContainer: AppContainer,
    private val clock: NtpClock,
    private val mediaPlayer: MediaPlayerFactory,
    private val apiClientProvider: ApiClientProvider,
    private val contentRepository: ContentRepository,
    private val errorLogCaptureService: ErrorLogCaptureService,
    private val ruleEvaluator: ScheduleRuleEvaluator,
    private val appState: AppStateTracker
) : ZonePlayer {

    // Player management - two players for double buffering
    private var preloadPlayer: ExoPlayer? = null   // Preloads the next item
    private var outgoingPlayer: ExoPlayer? = null

    private val _outgoingPlayerState = MutableStateFlow<ExoPlayer?>(null)
    private val _activePlayerState = MutableStateFlow<ExoPlayer?>(null)
    private val _preloadPlayerState = MutableStateFlow<ExoPlayer?>(null)

    /**
     * Volatile so a change made on one thread is seen by the others.
     */
    @Volatile
    private var loadContentInFlight = false

    private val contentState = MutableStateFlow<PlaybackState>(PlaybackState.Idle)
    private val currentIndex = MutableStateFlow(0)
    private var contentItems: List<ZoneContentItem> = emptyList()
    private val items: List<ZoneContentItem>
        get() = contentItems

    private var currentContentKey: String? = null
    private var contentStartTime: Long? = null
    private var fadeOutJob: Job? = null
    private var isFadingOut = false

    var isStopping = false
        private set

    private var lastSwitchTime = 0L
    private var healthCheckEnabled = true

    private var lowRamCheckedAt = 0L

    /**
     * Returns success when playback is already active, when only zone-level schedules exist, or
     * when loading is cancelled. Failure is returned for an empty zone without schedules or for
     * other exceptions.
     */
    override suspend fun loadContent(): Result<Unit> {
        return try {
            // Skip if playback is already active (prevents double-load race)
            val isPlaybackActive = contentState.value !is PlaybackState.Idle &&
                                   contentState.value !is PlaybackState.Downloading &&
                                   contentState.value !is PlaybackState.Error &&
                                   currentIndex.value > 0

            // Start the health monitor before the early return below
            startHealthMonitor()

            // Playback counts as active only past the first item, so a zone still on index 0 is
            // reloaded even if it is already playing.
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
                _preloadPlayerState.value = null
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

            // A zone with no items but zone-level schedules is a valid case and returns success.
            // Only a zone with neither items nor schedules ends in the Error state.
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
                contentState.value = PlaybackState.Error(null, LoaderError.PlaylistError())
                return Result.failure(Exception("No content items"))
            }

            Timber.d("Loading content for zone ${zone.id} with ${contentItems.size} items")

            // Downloads run on IO before the playlist starts, so the first item can play from the
            // cache.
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
            // The coroutine is already cancelled here, so without NonCancellable this withContext
            // would throw at once and playback would never start. The call returns success rather
            // than rethrowing the cancellation.
            withContext(Dispatchers.Main + NonCancellable) {
                startPlaylistAfterCancel()
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Timber.e(e, "Failed to load content for zone ${zone.id}")
            // Only exceptions other than cancellation reach this point. They are returned as a
            // failure and not rethrown.
            Result.failure(e)
        }
    }

    /**
     * Items download one at a time. Failures are collected rather than thrown, so one bad item
     * does not stop the rest, and this method returns normally on any exception.
     */
    private suspend fun downloadZoneContent() {
        val state = activeItemState
        try {
            Timber.d("Starting download of all content for zone ${zone.id}")

            // Set initial downloading state
            state.value = PlaybackState.Downloading(0f, "Starting download...", "")

            // Download all items sequentially with progress
            val allItems = items
            val totalItems = allItems.size
            var completed = 0
            val failedItems = mutableListOf<String>()

            // An item with a null url downloads nothing but still counts toward completed, so
            // progress still reaches 1.
            for ((index, item) in allItems.withIndex()) {
                val itemName = item.title ?: "Unknown Item"
                item.url?.let { url ->
                    // Skip download for empty URLs, adverts and live-only content
                    if (url.isNotEmpty() && item.type != ContentItemType.ADVERT && item.deliveryMode != DeliveryMode.LIVE_ONLY) {
                        val isHyperText = item.type == ContentItemType.HTML_PACKAGE
                        val isVideo = item.mimeType?.startsWith("video/") == true
                        state.value = PlaybackState.Downloading(
                            progress = completed.toFloat() / totalItems,
                            message = "Starting: $itemName",
                            currentUrl = url
                        )

                        try {
                            if (isHyperText) {
                                // HTML packages: download and extract locally
                                val contentId = item.contentId ?: item.id
                                Timber.d("HTML package download: url=$url, contentId=$contentId, indexPath=${item.indexPath}")
                                val htmlResult = scheduleStore.downloadAndExtract(
                                    url = url,
                                    contentId = contentId,
                                    indexPath = item.indexPath,
                                    version = item.version,
                                    downloadProgress = object : HtmlDownloadProgress {
                                        override fun onProgress(bytesDownloaded: Long, totalBytes: Long, progress: Float) {
                                            // Overall progress is the share of finished items plus
                                            // this item's share. With 4 items, 1 done and this one
                                            // at 0.5, that gives 0.25 + 0.125 = 0.375. This
                                            // assumes progress runs from 0 to 1.
                                            val itemProgress = completed.toFloat() / totalItems
                                            val subProgress = progress / totalItems
                                            state.value = PlaybackState.Downloading(
                                                progress = itemProgress + subProgress,
                                                message = "Downloading: $itemName",
                                                currentUrl = url
                                            )
                                        }
                                    }
                                )
                                // The item at this index is swapped for a copy that points at the
                                // extracted local file. The index comes from the snapshot taken
                                // before the loop, so it matches only while the list keeps the
                                // same length and order.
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
                                val result = syncService.cacheMedia(
                                    url = url,
                                    isVideo = isVideo,
                                    progressListener = object : FileDownloadProgress {
                                        override fun onProgress(bytesDownloaded: Long, totalBytes: Long, progress: Float) {
                                            // Calculate overall progress including this item's progress
                                            val overallProgress = (completed.toFloat() / totalItems) +
                                                    (progress / totalItems)
                                            state.value = PlaybackState.Downloading(
                                                progress = overallProgress,
                                                message = "Downloading: $itemName",
                                                currentUrl = url
                                            )
                                        }
                                    }
                                )
                                result.onFailure { e ->
                                    Timber.e(e, "CRITICAL: Failed to download $itemName")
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
                completed++
                state.value = PlaybackState.Downloading(
                    progress = completed.toFloat() / totalItems,
                    message = "Completed: $itemName ($completed/$totalItems)",
                    currentUrl = ""
                )
            }

            // Report any download failures and continue so the other items play
            if (failedItems.isNotEmpty()) {
                Timber.w("Failed to download ${failedItems.size} item(s): ${failedItems.joinToString(", ")} - will retry on-demand")
                // Reporting is launched separately so it does not hold up the start of playback.
                scope.launch { reportDownloadFailures(failedItems) }
            } else {
                Timber.d("All content successfully downloaded for zone ${zone.id}")
            }

            // Verify cached files exist and are valid
            val missingFiles = mutableListOf<String>()
            // This reads the current list, where extracted HTML packages now carry local paths.
            // HTML items are checked through their package directory, not their url.
            items.forEach { item ->
                item.url?.let { url ->
                    if (url.isEmpty() || item.type == ContentItemType.ADVERT || item.deliveryMode == DeliveryMode.LIVE_ONLY) {
                        // Skip file verification for empty URLs, adverts and live-only content
                    } else if (item.type == ContentItemType.HTML_PACKAGE) {
                        val contentId = item.contentId ?: item.id
                        val contentDir = scheduleStore.getPackageDir(contentId)
                        val indexHtml = File(contentDir, item.indexPath ?: "index.html")
                        if (!indexHtml.exists()) {
                            missingFiles.add(item.title ?: url)
                            Timber.e("CRITICAL: HTML package not extracted for ${item.title}")
                        } else {
                            val resolvedPath = scheduleStore.resolveFilePath(contentId, item.indexPath)
                            Timber.d("Verified HTML package for ${item.title}: $resolvedPath")
                        }
                    } else {
                        val isVideo = item.mimeType?.startsWith("video/") == true
                        val cachedFile = syncService.findCachedFile(url, isVideo)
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

            // Items skipped above (null or empty url, adverts, live-only) are counted here as
            // cached.
            Timber.i("Content ready for playback (${items.size - missingFiles.size}/${items.size} cached)")

            // Reset to ready state (first item will start loading)
            state.value = PlaybackState.Ready(items.firstOrNull()?.id ?: "")
        } catch (e: CancellationException) {
            // The cancellation is absorbed here, so loadContent goes on to start the playlist with
            // whatever has been cached. The state stays at the last Downloading value.
            Timber.w("Download interrupted for zone ${zone.id}, proceeding with available content")
        } catch (e: Exception) {
            Timber.e(e, "Failed to download content for zone ${zone.id}")
            Timber.w("Proceeding with playback despite download errors")
        }
    }

}
