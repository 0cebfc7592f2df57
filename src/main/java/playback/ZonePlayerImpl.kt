/*
 * Loads and plays the items of a zone's content list. loadItemAt checks the index, publishes a
 * Loading state and branches on the item type: videos and images go to loadMediaItem, adverts get
 * a timer, HTML packages are resolved from the cache or downloaded on demand, and web pages go to
 * loadWebPageItem. It then records the following item in _nextContentState. Video uses two
 * ExoPlayer slots, player and preloadPlayer, which are swapped when hasPreload is set. When
 * fragileSingleView is true, the outgoing player is released after the swap so that only one stays
 * alive. Every assignment to timerJob is preceded by a cancel of the previous job, and results are
 * published through MutableStateFlow fields.
 */
package playback

import android.app.ActivityManager
import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import di.AppContainer
import io.brararen.domain.model.ContentItemType
import io.brararen.domain.model.ZoneContentItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.jvm.internal.Ref
import app.util.AppLogger
import app.schedule.NtpSyncManager
import util.CompareUtils

class ZonePlayerImpl(
    private val context: Context,
    private val appContainer: AppContainer,
    private val mediaCache: MediaCache,
    private val cacheManager: CacheManager,
    private val clock: NtpSyncManager,
    private val scope: CoroutineScope
) : ZonePlayer {

    /**
     * Main ExoPlayer slot. Every call on it is null-safe, so while it is null the load steps below
     * do nothing to playback.
     */
    private var player: ExoPlayer? = null
    /**
     * Second ExoPlayer slot used for the next video. After a swap it holds the old main player, or
     * it is null in single-view mode.
     */
    private var preloadPlayer: ExoPlayer? = null

    // ─── Crossfade overlay state ───
    /** Observable: the player currently displayed */
    private val _activePlayerState = MutableStateFlow<ExoPlayer?>(null)

    /** Observable: the preloaded player for the next video */
    private val _preloadPlayerState = MutableStateFlow<ExoPlayer?>(null)

    /** True when only one ExoPlayer is kept alive; the old player is released after a swap */
    private val fragileSingleView: Boolean = isAllwinnerSoc() && isLowRamDevice()

    /** Set after the old player was released in single-view mode */
    private var playerReleased = false

    /** True on devices with less than 3 GB total or less than 512 MB available RAM */
    fun isLowRamDevice(): Boolean {
        // MemoryInfo reports bytes, and integer division turns them into whole MB. For example,
        // totalMem of 2.5 GB gives 2560 MB, which is below 3072, so the device counts as low-RAM
        // even if plenty is free.
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        val info = android.app.ActivityManager.MemoryInfo()
        am.getMemoryInfo(info)
        val totalMb = info.totalMem / (1024 * 1024)
        val availMb = info.availMem / (1024 * 1024)
        val isLow = totalMb < 3072 || availMb < 512
        if (isLow) AppLogger.d("Low-RAM device detected: total=${totalMb}MB, avail=${availMb}MB")
        return isLow
    }

    /**
     * Checked by the multiscreen HTML branch. A job that is null or no longer active counts as "no
     * scheduled start".
     */
    private var scheduledStartJob: Job? = null

    /** Item whose HTML pre-trigger is already set up */
    private var preTriggerItemId: String? = null

    // Timer & progress state
    private var timerJob: Job? = null
    private var timerItemId: String? = null   // item that owns the running image timer

    /**
     * Wall-clock start of the current timed item. It is set just before an advert or image timer
     * is launched.
     */
    private var contentStartTime: Long? = null

    /**
     * Set when a preloaded or swapped video is used, or when the video is loaded from a valid
     * cache file. A network stream leaves it false.
     */
    private var isPreparing = false

    // Crossfade: set when preloaded video is prepared — swap to preload player instead of preparing new
    private var hasPreload = false

    // Set when the video is already loaded in the main player
    private var outgoingPrepared = false

    /**
     * Cleared for every load that passes the index check, before the type-specific loading begins.
     */
    private var initialized = false

    /**
     * Playlist in play order. loadItemAt indexes into it, and the next-item lookups wrap around
     * its size.
     */
    var contentItems: List<ZoneContentItem> = emptyList()

    /**
     * Index of the current item, read to work out the next item. loadItemAt receives its index as
     * a parameter and does not update this flow.
     */
    val currentIndex = MutableStateFlow(0)
    private val _currentState = MutableStateFlow<PlaybackState?>(null)
    private val _currentItem = MutableStateFlow<ZoneContentItem?>(null)
    /**
     * Following item in wrap-around order, published after each loadItemAt for crossfade, splash
     * and WebView prefill.
     */
    private val _nextContentState = MutableStateFlow<ZoneContentItem?>(null)
    private val _multiscreenHtmlActive = MutableStateFlow(false)

    /**
     * Out-of-range indexes, including any index on an empty list, are logged and ignored, and no
     * state is published for them.
     */
    override fun loadItemAt(idx: Int) {
        if (idx < 0 || idx >= contentItems.size) {
            AppLogger.w("Invalid content index: $idx")
            return
        }

        initialized = false

        val item = contentItems[idx]
        AppLogger.d("loadContentItem: ${item.title}, isMultiscreen=${item.isMultiscreen}, isPrimary=${appContainer.webSocketManager.isPrimary}")
        // Loading is published before the type branches. The PLAYLIST branch changes nothing after
        // this, so a playlist item stays in Loading.
        _currentState.value = PlaybackState.LoadingState(item.id)

        when (item.type) {
            ContentItemType.PLAYLIST -> {
                AppLogger.d("Playlist expansion not yet implemented")
            }

            ContentItemType.VIDEO -> {
                loadMediaItem(item)
            }

            ContentItemType.ADVERT -> {
                _currentItem.value = item
                _currentState.value = PlaybackState.ReadyState(item.id)
                AppLogger.d("Loaded advert item: ${item.title}, duration=${item.duration}s")
                // AdvertLoadJob is started before the advert timer is set up, and it gets no
                // reference to the item.
                CompareUtils.launchJob(scope, null, null, AdvertLoadJob(this, null), 3)

                // Cancelling before timerJob is overwritten keeps the previous advert or image
                // timer from firing into this item.
                timerJob?.cancel()
                // Duration is in seconds and defaults to 10 when null, so for example 15 gives
                // 15000 ms.
                val baseDuration = (item.duration ?: 10) * 1000L  // Default to 10 seconds if null
                // The duration is boxed so that the same mutable holder, after any schedule
                // alignment, is the one handed to AdvertItemLoadCoroutine.
                val dynamicDurationMs = Ref.LongRef()
                dynamicDurationMs.element = baseDuration

                // If the next item is multiscreen, align duration with server schedule
                val nextIdx = (contentItems.indexOf(item) + 1) % contentItems.size
                val nextItem = contentItems.getOrNull(nextIdx)

                if (nextItem?.isMultiscreen == true && !nextItem.scheduledTimes.isNullOrEmpty()) {
                    // Uses the NTP-corrected time when an offset is known, and falls back to the
                    // device clock otherwise.
                    val now = if (clock.hasOffset) clock.getNowMs() else System.currentTimeMillis()

                    // First scheduled time that lies in the future
                    val futureScheduledTime = nextItem.scheduledTimes.firstOrNull { it.scheduledStartUnixMs > now }

                    if (futureScheduledTime != null) {
                        val actualStartTime = futureScheduledTime.scheduledStartUnixMs
                        // This is the gap between the advert's natural end and the scheduled
                        // start. For example, with now=1000, a base of 10000 and a start at 12500,
                        // the gap is 1500.
                        val timeUntilStart = actualStartTime - (now + baseDuration)

                        // Only gaps strictly between 0 and 3000 ms stretch the advert. With the
                        // example above the duration becomes 11500 ms. A start at 14500 gives a
                        // gap of 3500, so the base duration is kept, and a negative gap (start
                        // before the natural end) also keeps the base.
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
                // Starts false and is shared with the coroutine, so it can record whether the
                // early advance has already run.
                val earlyAdvanceFired = Ref.BooleanRef()
                timerJob = CompareUtils.launchJob(scope, null, null, AdvertItemLoadCoroutine(
                    this,
                    earlyAdvanceMs,
                    dynamicDurationMs,
                    earlyAdvanceFired,
                    item,
                    null
                ), 3)
                // The pre-trigger gets the final, possibly aligned, duration.
                startPreTrigger(dynamicDurationMs.element)
            }

            ContentItemType.HTML_PACKAGE -> run html@{
                // Resolve LOCAL HTML path — download if not cached
                val contentId = item.contentId ?: item.id
                // A path already on the item wins, and the cache is asked only when it is null.
                val path = item.localHtmlPath
                    ?: cacheManager.resolveFilePath(contentId, item.indexPath)
                if (path != null) {
                    // Attach resolved local path into item so the cached file can be found
                    val resolvedItem = item.copy(localHtmlPath = path)
                    _currentItem.value = resolvedItem
                    _currentState.value = PlaybackState.ReadyState(resolvedItem.id)
                    AppLogger.d("Loaded HTML package item: ${resolvedItem.title}, duration=${resolvedItem.duration}s, localHtmlPath=$path")

                    // Multiscreen HTML always leaves the branch early through return@html, so it
                    // never reaches the ExoPlayer stop or the content timer at the end of this
                    // branch.
                    if (item.isMultiscreen) {
                        CompareUtils.launchJob(scope, null, null, HtmlPackageLoadCoroutine(this, null), 3)
                        if (isHtmlPrestartEnabled()) {
                            CompareUtils.launchJob(scope, null, null, LoadHtmlPackageJob(item, this, null), 3)
                        }
                        _multiscreenHtmlActive.value = true
                        handleMultiscreenHtml(resolvedItem)

                        // PRIMARY without a scheduled start job or pre-trigger starts the block itself
                        val triggerAlreadySetup = preTriggerItemId == resolvedItem.id
                        if (appContainer.webSocketManager.isPrimary) {
                            // The fallback start runs only on the primary, and only when there is
                            // neither an active scheduled start nor a pre-trigger for this item.
                            // Secondaries never bootstrap the start themselves.
                            if (scheduledStartJob?.isActive != true && !triggerAlreadySetup) {
                                AppLogger.w("SYNC: PRIMARY has no scheduled start for ${resolvedItem.title} — bootstrapping fallback start")
                                CompareUtils.launchJob(scope, null, null, DelayedHtmlRestartJob(resolvedItem, this, null), 3)
                                return@html
                            }
                        }
                        if (triggerAlreadySetup) {
                            AppLogger.d("SYNC: PRIMARY HTML pre-trigger already setup for ${resolvedItem.title} — skipping fallback start")
                        }
                        return@html  // HTML plays immediately — no image timer
                    }
                } else {
                    // HTML not in local cache — try downloading on demand
                    val htmlUrl = item.url
                    // With a URL, the player reset, timer cancel, Downloading state and
                    // HtmlPackageItemLoader all run, and the branch returns without starting a
                    // content timer.
                    if (!htmlUrl.isNullOrEmpty()) {
                        AppLogger.d("HTML package not cached, downloading on-demand: ${item.title}, url=$htmlUrl")
                        CompareUtils.launchJob(scope, null, null, ResetPlayerJob(this, null), 3)
                        timerJob?.cancel()
                        // Progress starts at 0, and the loader job is expected to move it forward.
                        _currentState.value = PlaybackState.Downloading(0f, "Downloading: ${item.title}", item.url)
                        CompareUtils.launchJob(scope, null, null, HtmlPackageItemLoader(item, this, contentId, null), 3)
                        return@html
                    } else {
                        AppLogger.w("HTML package has no URL: ${item.title}")
                        // Without a URL the item is still marked Ready and falls through to the
                        // stop and timer steps, so the list can move on after its duration.
                        _currentItem.value = item
                        _currentState.value = PlaybackState.ReadyState(item.id)
                    }
                }
                // Stop ExoPlayer — HTML items use the HTML engine, not ExoPlayer.
                CompareUtils.launchJob(scope, null, null, PlayerStopJob(this, null), 3)
                timerJob?.cancel()
                startContentTimer(item)
            }

            ContentItemType.WEB_PAGE -> {
                loadWebPageItem(item)
            }
        }
        // Update next content for crossfade, splash screen, and WebView prefill
        val nextIdx = (currentIndex.value + 1) % contentItems.size.coerceAtLeast(1)
        val nextItem = contentItems.getOrNull(nextIdx)
        _nextContentState.value = nextItem
        AppLogger.d("nextContent updated: ${_nextContentState.value?.title} (index $nextIdx)")
    }


    /**
     * Images are published Ready at once and may start a duration timer, then return early. Videos
     * come from the main player when it is already prepared, from the preload player by swap, or
     * from a fresh setMediaItem and prepare. Only the video path goes on to prepareVideo and
     * preloadNextContent. Any exception ends in an Error state for the item.
     */
    fun loadMediaItem(item: ZoneContentItem) {
        try {
            AppLogger.d("loadMediaItem: ${item.title}, isNextVideoPreloaded=$hasPreload")

            _currentItem.value = item

            // Cancel any existing timer so old image timers don't fire
            timerJob?.cancel()

            // A null mimeType counts as not an image, so such items take the video path.
            val isImage = item.mimeType?.startsWith("image/") == true
            if (isImage) {
                _currentState.value = PlaybackState.ReadyState(item.id)
                AppLogger.d("Loaded image: ${item.title}, duration=${item.duration}s")

                // Images with scheduled times use scheduled triggers, not a fixed duration
                val hasScheduledTime = item.scheduledTime != null || !item.scheduledTimes.isNullOrEmpty()

                // Start the image timer (skipped for multiscreen and scheduled images)
                if (!item.isMultiscreen && !hasScheduledTime) {
                    // An image with no duration gets no timer, so nothing here advances past it.
                    item.duration?.let { durationSeconds ->
                        timerJob?.cancel()
                        timerItemId = item.id
                        contentStartTime = System.currentTimeMillis()
                        // For example, a durationSeconds of 8 gives 8000 ms. The same value is
                        // passed to the pre-trigger below.
                        val durationMs = durationSeconds * 1000L
                        timerJob = CompareUtils.launchJob(scope, null, null, VideoDurationCoroutine(
                            durationMs,
                            durationSeconds,
                            item,
                            this,
                            null
                        ), 3)
                        AppLogger.d("Started timer: ${durationSeconds}s for ${item.title}")

                        startPreTrigger(durationMs)
                    }
                }

                // PRELOAD: Buffer next video if upcoming
                val nextIdx = (currentIndex.value + 1) % contentItems.size
                val nextItem = contentItems.getOrNull(nextIdx)
                // The next video is buffered during an image only when the current image is not
                // multiscreen. In the fragile-decoder case, outgoingPrepared is cleared and
                // preloadNextContent is used instead of preloadNextVideo.
                if (nextItem?.mimeType?.startsWith("video/") == true && !item.isMultiscreen) {
                    if (isAllwinnerSoc()) {
                        outgoingPrepared = false
                        AppLogger.d("Fragile-decoder: pre-creating fresh player for next video during image: ${nextItem.title}")
                        preloadNextContent()
                    } else {
                        preloadNextVideo(nextItem)
                    }
                } else if (item.isMultiscreen) {
                    // For a multiscreen image, the main player is never kept prepared for the next
                    // item, so the next video load cannot take the outgoingPrepared path.
                    outgoingPrepared = false
                    if (isAllwinnerSoc()) {
                        // Fragile decoder: detach + pause + silence before the coroutine fires
                        player?.let { detachListener(it) }
                        player?.pause()
                        player?.volume = 0f
                        CompareUtils.launchJob(scope, null, null, MediaItemImageCoroutine(item, this, null), 3)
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
                        CompareUtils.launchJob(scope, null, null, NoNextVideoCoroutine(item, this, null), 3)
                    } else {
                        player?.pause()
                        player?.volume = 0f
                        // Rewinds so that a later reuse starts at frame 0.
                        player?.seekTo(0)
                    }
                }

                // Reset the preload (crossfade) player as well
                preloadPlayer?.pause()
                preloadPlayer?.volume = 0f
                preloadPlayer?.seekTo(0)
                // Images return here, so prepareVideo and preloadNextContent run only for videos.
                return
            } else {
                AppLogger.d("Loading video: ${item.title}, videoPreloadedInMainPlayer=$outgoingPrepared, isNextVideoPreloaded=$hasPreload")

                // This path is checked before the swap, so a main player that is already prepared
                // takes priority even when a preload also exists.
                if (outgoingPrepared) {
                    // Video already fully loaded in main player
                    AppLogger.d("Video already preloaded in main player, using preloaded video: ${item.title}")
                    isPreparing = true

                    // Seek to beginning if video is not at start
                    val currentPosition = player?.currentPosition ?: 0L
                    // Positions up to 100 ms count as already at the start, which avoids a
                    // needless seek.
                    if (currentPosition > 100) {
                        AppLogger.d("Preloaded video at ${currentPosition}ms, seeking to 0: ${item.title}")
                        player?.seekTo(0)
                    }

                    // Ensure player is NOT playing yet (prepared but paused at frame 0)
                    player?.playWhenReady = false
                    player?.pause()

                    _currentState.value = PlaybackState.ReadyState(item.id)
                    // Clearing the flag means a second load of the same video goes through the
                    // swap or fresh-load path.
                    outgoingPrepared = false  // Consume the preloaded flag
                } else if (hasPreload && preloadPlayer != null) {
                    // CROSSFADE: Swap to the preloaded player instead of creating a new one
                    AppLogger.d("Swapping to preloaded video: ${item.title}")
                    // Listeners move with the swap so that only the player being shown reports
                    // events.
                    player?.let { detachListener(it) }
                    preloadPlayer?.let { attachListener(it) }

                    // Swap players
                    val oldPlayer = player
                    player = preloadPlayer
                    // Publishing the new active player lets observers switch views to the
                    // preloaded one.
                    _activePlayerState.value = player

                    hasPreload = false
                    AppLogger.d("CROSSFADE: Reset isNextVideoPreloaded=false after swap")
                    isPreparing = true

                    // After a release, preloadPlayer is null, so the swap branch cannot be taken
                    // again until a new preload player is assigned.
                    if (fragileSingleView) {
                        // Single-view: release the old player so only one player stays alive
                        oldPlayer?.release()
                        preloadPlayer = null
                        _preloadPlayerState.value = null
                        playerReleased = true
                        AppLogger.d("Fragile single-view: released old exoPlayer after swap")
                    } else {
                        // Reuse the old player as the preload slot with its last frame intact
                        preloadPlayer = oldPlayer
                        _preloadPlayerState.value = oldPlayer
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
                    _currentState.value = PlaybackState.ReadyState(item.id)
                    AppLogger.d("Video ready instantly (preloaded): ${item.title}")

                    // Manually trigger READY state handling since no ExoPlayer event will fire
                    handlePlaybackStateChange(Player.STATE_READY)
                } else {
                    // Load from cache when a valid file exists, otherwise stream
                    val url = item.url ?: ""
                    // The cached file counts only when it exists and is over 100 bytes. Anything
                    // smaller is treated as invalid, and the video is streamed instead.
                    val cachedFile = mediaCache.findCachedFile(url, true)
                    val isCached = cachedFile?.exists() == true && cachedFile.length() > 100

                    isPreparing = isCached

                    // An invalid cache file and a missing one both stream from the same URL. They
                    // differ only in the log level.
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

                    // The player is prepared paused at position 0, and VideoStartCoroutine is
                    // launched afterwards.
                    player?.setMediaItem(mediaItem)
                    player?.prepare()
                    player?.playWhenReady = false
                    player?.volume = 1f  // Production mode — audio enabled
                    player?.seekTo(0)

                    val itemDurationForLog = item.duration
                    AppLogger.d("Loading video: ${item.title}, duration=${itemDurationForLog}s, cached=$isCached")
                    CompareUtils.launchJob(scope, null, null, VideoStartCoroutine(item, this, null), 3)
                }
            }

            // Reached by all three video paths, after the state for the chosen path has been set.
            prepareVideo(item)

            preloadNextContent()

        } catch (e: Exception) {
            AppLogger.e(e, "Failed to load media item ${item.id}")
            val message = e.message ?: "Unknown error"
            _currentState.value = PlaybackState.Error(item.id, LoaderError.LoadError(message))
        }
    }
}
