package app.playback

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.codec.MediaPlayerFactory
import io.brararen.domain.model.Zone
import io.brararen.domain.model.ZoneContentItem
import io.brararen.service.ErrorLogCaptureService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

internal class ZonePlayerImpl(
    private val context: Context,
    private val zone: Zone,
    private val preferredResolution: ContentResolution,
    private val clockManager: AudioClockManager,
    private val exoPlayerManager: ExoPlayerManager,
    private val mediaCache: MediaCache,
    private val errorLog: ErrorLogCaptureService,
    private val isTv: Boolean,
    private val scope: CoroutineScope,
    private val isHttpAccessible: () -> Boolean,
) : ZonePlayer {

    // Loads a secondary video into the standby preload player, muted and paused at 0.
    private suspend fun preloadSecondaryVideo(item: ZoneContentItem) {
        // All player calls in this method run on the main thread.
        withContext(Dispatchers.Main) {
            try {
                // A null URL returns without touching the preload flags.
                val url = item.url ?: return@withContext
                val cachedFile = mediaCache.getCachedFileSync(url, true)
                // A cached copy is used only if it exists and is longer than 100 bytes. A shorter
                // or missing file falls back to streaming from the URL.
                val mediaItem = if (cachedFile != null && cachedFile.exists() && cachedFile.length() > 100L) {
                    Timber.d("SYNC: Preloading secondary video from cache: ${item.title}")
                    MediaItem.fromUri(cachedFile.toURI().toString())
                } else {
                    Timber.d("SYNC: Preloading secondary video from network: ${item.title}")
                    MediaItem.fromUri(url)
                }
                // The existing standby player is stopped and cleared before the new item is set.
                // The item is then left prepared, paused at 0 and muted, so it can be swapped in
                // without an audible start.
                if (preloadPlayer != null) {
                    preloadPlayer?.stop()
                    preloadPlayer?.clearMediaItems()
                    preloadPlayer?.setMediaItem(mediaItem)
                    preloadPlayer?.prepare()
                    preloadPlayer?.playWhenReady = false
                    preloadPlayer?.seekTo(0L)
                    preloadPlayer?.volume = 0f
                    secondaryPreloaded = true
                    Timber.d("SYNC: Secondary video preloaded in preloadPlayer: ${item.title}")
                } else if (!isAllwinnerSoc() && !isLowRamDevice()) {
                    val maxConcurrent = deviceCapabilities.profile.maxConcurrentPlayers
                    if (maxConcurrent > 1) {
                        Timber.w(
                            "SYNC: Secondary preloadPlayer was null on non-low-RAM device (maxConcurrent=$maxConcurrent" +
                                ") \u2014 recreating for ${item.title}"
                        )
                        val recreated = MediaPlayerFactory.create(context, playerOptions, deviceCapabilities.profile)
                        preloadPlayer = recreated
                        _preloadPlayerState.value = recreated
                        preloadPlayer?.setMediaItem(mediaItem)
                        preloadPlayer?.prepare()
                        preloadPlayer?.playWhenReady = false
                        preloadPlayer?.seekTo(0L)
                        preloadPlayer?.volume = 0f
                        secondaryPreloaded = true
                        Timber.d("SYNC: Secondary video preloaded in recreated preloadPlayer: ${item.title}")
                    } else {
                        // Both flags are cleared, so this item is not reported as preloaded or
                        // still pending.
                        secondaryPreloadRequested = false
                        secondaryPreloaded = false
                        Timber.w("SYNC: Secondary preloadPlayer null and maxConcurrent=1 \u2014 cannot preload: ${item.title}")
                    }
                } else {
                    secondaryPreloadRequested = false
                    secondaryPreloaded = false
                    Timber.d(
                        "SYNC: Secondary video NOT preloaded (low-RAM/Allwinner \u2014 avoiding buffer exhaustion): ${item.title}"
                    )
                }
            } catch (e: Exception) {
                Timber.e(e, "SYNC: Failed to preload secondary video: ${item.title}")
                // Any failure while preloading leaves both flags false, the same as a refused
                // preload.
                secondaryPreloaded = false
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
        contentState.value = PlaybackState.Loading(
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
        contentState.value = PlaybackState.Loading(overall, "Downloading: $title ($percent%)", detail)
        Timber.v("Download progress: $title $percent% ($bytesDownloaded/$totalBytes bytes)")
    }

    /**
     * Reporting runs in its own coroutine, so the caller does not wait on error capture.
     */
    private fun reportDownloadFailures(failedItems: List<String>) {
        scope.launch {
            val error = Exception(
                "Failed to download ${failedItems.size} content item(s): ${failedItems.joinToString(", ")}"
            )
            errorLog.captureError(
                error,
                "download_failure",
                "Zone: ${zone.id}, Failed items: ${failedItems.joinToString(", ")}, Total items: ${contentItems.size}",
                true,
            )
        }
    }

    private fun reportMissingFiles(missingItems: List<String>) {
        scope.launch {
            val error = Exception(
                "Missing or incomplete cached files for ${missingItems.size} item(s): ${missingItems.joinToString(", ")}"
            )
            errorLog.captureError(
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
        withContext(Dispatchers.Main) {
            player?.let { exo ->
                Timber.d(
                    "SYNC: Before play() - isPlaying=${exo.isPlaying}, playWhenReady=${exo.playWhenReady}" +
                        ", playbackState=${exo.playbackState}, position=${exo.currentPosition}ms"
                )
                exo.repeatMode = Player.REPEAT_MODE_OFF
                exo.playWhenReady = true
                // The seek is skipped when the position is within 100 ms of the start. This avoids
                // a redundant seek on a player that was preloaded at 0.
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
                // This baseline is what the health check compares against. It is taken after
                // play(), so the check measures progress from this point.
                decoderHealthStartPosition = exo.currentPosition
                Timber.d("Decoder health monitor started: initial position=${decoderHealthStartPosition}ms")
                // Any earlier check is cancelled, so only one health check is pending per playback
                // start.
                decoderHealthJob?.cancel()
                decoderHealthJob = scope.launch {
                    delay(if (isLowRamDevice()) 8000L else 5000L)
                    val currentPosition = exo.currentPosition
                    val playing = exo.isPlaying
                    val startPosition = decoderHealthStartPosition
                    // The position must strictly increase. A player reporting isPlaying while
                    // frozen at the same position still counts as stuck.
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
                        // Recovery runs at most once per 30 s. For example, a stall detected 20 s
                        // after the last recovery is only logged.
                        if (now - lastRecovery < 30000L) {
                            Timber.w(
                                "Decoder stuck detected but recovery on cooldown (${(now - lastRecovery) / 1000}s since last)" +
                                    " - waiting for watchdog"
                            )
                        } else {
                            // The timestamp is updated before recovery is triggered, so a check
                            // that fires during recovery hits the cooldown.
                            lastDecoderRecoveryTime = now
                            Timber.e(
                                "Decoder stuck detected: isPlaying=$playing, positionAdvanced=$positionAdvanced" +
                                    " (${currentPosition}ms). Triggering recovery."
                            )
                            // The stall is passed into the normal playback-error path as a
                            // synthetic PlaybackException.
                            handlePlaybackError(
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
        scope.launch {
            // With no items, a zone that has schedules just starts the monitor and waits. A zone
            // without schedules reports a no_content error and returns without starting the
            // monitor.
            if (contentItems.isEmpty()) {
                refreshZoneActiveState()
                if (zone.schedules.isNotEmpty()) {
                    startPlaylistMonitor()
                    return@launch
                }
                val error = Exception("No content items available for playback in zone ${zone.id}")
                Timber.e(error, "Critical: No content to play")
                errorLog.captureError(
                    error,
                    "no_content",
                    "Zone: ${zone.id}, contentItems.size: ${zone.contentItems.size}",
                    true,
                )
                return@launch
            }
            Timber.i("Starting playlist with ${contentItems.size} items using timestamp-based playback")
            var savedIndex = playlistPrefs.getInt("zone_${zone.id}_index", 0)
            // A stale saved index resets to 0. For example, index 5 with 3 items becomes 0.
            if (savedIndex < 0 || savedIndex >= contentItems.size) {
                savedIndex = 0
            }
            if (savedIndex > 0) {
                Timber.w("PLAYLIST-RESTORE: Resuming from saved index $savedIndex after process restart (was 0)")
            }
            var found = false
            // The search wraps around and visits each item once. For example, savedIndex 2 with 4
            // items tries 2, 3, 0, 1.
            for (offset in 0 until contentItems.size) {
                val candidate = (savedIndex + offset) % contentItems.size
                val item = contentItems[candidate]
                if (isScheduleInactive(item)) {
                    Timber.d("SCHEDULED-SKIP: Initial skip '${item.title}' (schedule not active)")
                } else if (isLiveOnlyOffline(item)) {
                    Timber.w("LIVE-ONLY-SKIP: Initial skip '${item.title}' (offline)")
                    onLiveOnlySkipped(item)
                } else {
                    savedIndex = candidate
                    found = true
                    break
                }
            }
            // If every item is skipped, playback still starts at index 0 and relies on the
            // fallback below.
            val startIndex = if (found) savedIndex else 0
            _currentIndex.value = startIndex
            // The chosen index is saved before playback begins.
            saveCurrentIndex(startIndex)
            startClockUpdate()
            lastSwitchTime = System.currentTimeMillis()
            // If the chosen item fails to play, playback advances to the next playable item.
            if (!playCurrentItem()) {
                skipToNextPlayable()
            }
            // The monitor is started whether or not an item actually played.
            startPlaylistMonitor()
            refreshZoneActiveState()
        }
    }
}
