package app.playback

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer
import app.server.time.MultiscreenConnectionChecker
import app.schedule.ScheduleRuleMatcher
import app.schedule.NtpSyncManager
import layout.repository.PlayerSettingsRepository
import app.schedule.ScheduleCalculator
import app.zone.ZoneInfo
import coil.imageLoader
import coil.request.ImageRequest
import io.brararen.domain.model.ContentItemType
import io.brararen.domain.model.Zone
import io.brararen.domain.model.ZoneContentItem
import io.brararen.service.ErrorLogCaptureService
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Podrobna implementácia prehrávača zóny spravujúca ExoPlayer a časovanie.
 * Táto trieda obsahuje hlavnú logiku prehrávania, nastavenie a cyklovanie.
 */
class ZonePlayerImpl(
    private val context: Context,
    private val zone: Zone,
    private val contentRepository: ZoneInfo,
    private val proofOfPlayTracker: ProofOfPlayTracker,
    private val ruleEvaluator: ScheduleRuleMatcher,
    private val clock: NtpSyncManager,
    private val contentRepository2: PlayerSettingsRepository,
    private val errorLog: ErrorLogCaptureService,
    private val appContainer: MultiscreenConnectionChecker,
    private val mediaPlayer: ScheduleCalculator,
    private val cacheManager: HtmlPathResolver
) : ZonePlayerController {
    private var ready = false
    private var player: ExoPlayer? = null
    /**
     * Exposed as the volume flow and starts at full volume, 1f.
     */
    private val playerState = MutableStateFlow(1f)
    private val playbackState = MutableStateFlow<PlaybackState>(PlaybackState.Idle)
    private val currentItem = MutableStateFlow<ZoneContentItem?>(null)
    private val currentIndex = MutableStateFlow(0)
    private val active = MutableStateFlow(false)
    private var playlistItems = emptyList<ZoneContentItem>()
    private val cachedEntries = kotlin.collections.LinkedHashMap<String, CachedWebContentEntry>()
    /**
     * SupervisorJob keeps one failing child, such as a preload, from cancelling the timer and
     * other jobs.
     */
    private val scope = CoroutineScope( Dispatchers.IO +
        SupervisorJob())

    private var timerJob: Job? = null
    private var contentStartTime: Long? = null

    /**
     * Current timer item ID (for selective cancellation)
     */
    private var timerItemId: String? = null
    private var advancing = false
    private var lastSwitchTime = 0L
    private var activeHandle: Job? = null
    private var fallbackPlayed = false
    private var lastSyncTime = 0L
    private var lastHeartbeat = 0L
    private var lastScheduleStartMs: Long? = null
    private var isPreparing = false
    private var hasPreload = false
    private var preloadJob: Job? = null
    private var currentVideoId: String? = null

    override fun getStatusFlow(): StateFlow<Boolean> = active

    override fun getVolumeFlow(): StateFlow<Float> = playerState

    suspend fun playScreenSyncContent(playAt: Long): Result<Unit> {
        return try {
            // Get the current item
            val item = currentItem.value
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
                val currentTime = if (clock.hasOffset) {
                    clock.getNowMs()
                } else {
                    System.currentTimeMillis()
                }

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
                    startSyncPlayback(item)
                }
            }

            // Update state to playing
            val durationMs = (item.duration ?: 10) * 1000L
            playbackState.value = PlaybackState.Playing(
                contentId = item.id,
                positionMs = 0L,
                durationMs = durationMs
            )

            // Schedule auto-advance after content duration
            timerJob?.cancel()
            // Records which item owns the running timer so a later cancellation can target only
            // that timer.
            timerItemId = item.id // Track which item this timer belongs to
            contentStartTime = System.currentTimeMillis() // Track when content started
            timerJob = scope.launch {
                delay(durationMs)
                // The advance is skipped only when pre-trigger mode is on and the job now held in
                // timerJob is no longer active, so the same item does not advance twice.
                val preTriggered = isPreTriggerEnabled() && timerJob?.isActive == false
                if (!preTriggered) {
                    advanceToNextContent()
                } else {
                    Timber.d("SCREEN-SYNC: Timer expired but pre-trigger already called next(), skipping advance due to cycle-mode handoff")
                }
            }

            startPreTrigger(durationMs)

            Result.success(Unit)
        } catch (e: Exception) {
            Timber.e(e, "SCREEN-SYNC: Failed to play synced content")
            fallbackPlayed = false
            Result.failure(e)
        }
    }

    private suspend fun fetchApiContent(): Result<Unit> {
        f5.q_2.q0("api-content-", null)
        throw NullPointerException()
    }

    override fun getCurrentState(): Result<Unit> {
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
                scope.scheduleSeekPlayCoroutine(positionMs, item)
            }
        }

        // This durationMs comes from the item's full length, with null counting as 0. The timer
        // instead uses the durationMs argument. For example, with 30 s, offset 12000 and
        // durationMs 18000, the state shows 30000 while the timer waits 18000.
        playbackState.value = PlaybackState.Playing(
            contentId = item.id,
            positionMs = positionMs,
            durationMs = (item.duration ?: 0) * 1000L
        )

        // Auto-advance after the remaining duration
        timerJob?.cancel()
        timerItemId = item.id
        contentStartTime = System.currentTimeMillis()
        timerJob = scope.launch {
            delay(durationMs)
            Timber.i("SCHEDULE-SYNC: Timer expired, advancing to next item")
            advanceToNextContent()
        }

        Timber.i("SCHEDULE-SYNC: Playing '${item.title}' for ${durationMs}ms (offset=${positionMs}ms)")
    }

    /**
     * Preload the next content from the playlist: caches images, downloads HTML packages
     * that are not cached yet and prepares the next video.
     */
    private fun preloadNextContent() {
        // Runs in the background. Any exception is logged and never reaches the caller.
        scope.launch(Dispatchers.IO) {
            try {
                if (playlistItems.isEmpty()) return@launch

                val nextIndex = findNextIndex(currentIndex.value)
                // An index outside the list gives null, which skips every preload below.
                val nextItem = playlistItems.getOrNull(nextIndex)

                // Preload image
                if (nextItem != null && nextItem.mimeType?.startsWith("image/") == true) {
                    val url = nextItem.url
                    if (!url.isNullOrEmpty()) {
                        // Memory and disk cache keys are the URL itself, so a later load of the
                        // same URL finds the cached image.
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

                    val packageDir = cacheManager.getPackageDir(packageId)
                    // The package counts as cached when its index file exists. A null indexPath
                    // falls back to index.html.
                    val isAlreadyCached = File(packageDir, indexPath ?: "index.html").exists()

                    if (!isAlreadyCached) {
                        // A null url throws here, and the catch below ends the preload.
                        val downloadUrl = nextItem.url!!
                        // Download the HTML package
                        cacheManager.downloadAndExtract(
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
                val currentItem = currentItem.value
                // On Allwinner devices, video preload is skipped while HTML or web content is
                // showing, and hasPreload is cleared.
                if (isAllwinnerSoc() && (currentItem?.type == ContentItemType.HTML_PACKAGE || currentItem?.type == ContentItemType.WEB_PAGE)) {
                    Timber.d("Skipping video preload while WebView content is playing on Allwinner device: ${nextItem.title}")
                    hasPreload = false
                    return@launch
                }

                val nextVideoUrl = nextItem.url
                if (nextVideoUrl == null) return@launch
                Timber.d("Preloading next video: ${nextItem.title}")
                // Preparing the next item happens on the main thread, where the player is used.
                withContext(Dispatchers.Main) {
                    preloadNextItem(nextItem, nextVideoUrl)
                }
            } catch (e: Exception) {
                Timber.e(e, "Failed to preload next video")
            }
        }
    }
}
