package app.playback

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import app.codec.MediaPlayerFactory
import io.brararen.domain.model.ZoneContentItem
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ZonePlayerImpl {

    /** Forces a video that stays in Loading for too long into Ready and starts it if play was requested meanwhile. */
    private suspend fun forceReadyIfStuckLoading(item: ZoneContentItem) {
        delay(5000L)
        if (_playbackState.value is ZonePlaybackState.Loading) {
            // Only the item that started this wait may be forced to Ready, so a later item's
            // Loading state is never overwritten.
            if (_currentItem.value?.id == item.id) {
                AppLogger.logger.d("Video stuck in Loading state - forcing Ready: ${item.title}")
                _playbackState.value = ZonePlaybackState.Ready(item.id)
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
        if (_isZoneActive.value && !isPaused) {
            // The timer starts 500 ms ahead, e.g. now 10,000 gives 10,500.
            val startTimeMillis = clock.currentTimeMillis() + 500L
            startItemTimer(item, startTimeMillis)
        }
    }

    /** Advances to the next item once the screen-sync duration has passed. */
    private suspend fun advanceAfterScreenSyncDuration(durationMillis: Long, item: ZoneContentItem) {
        delay(durationMillis)
        AppLogger.logger.d("SCREEN-SYNC: Duration expired for ${item.title}, advancing")
        // Screen-sync state is cleared before advancing so the next item does not reuse this
        // schedule or play flag.
        screenSyncScheduledStart = null
        screenSyncScheduledItem = null
        screenSyncPlayReceived = false
        advanceToNext()
    }

    /** Loads the next video into the off-screen preload player, from cache when a valid file exists. */
    private suspend fun preloadNextVideo(item: ZoneContentItem, url: String) {
        val cachedFile = mediaCache.getCachedFile(url, true)
        val mediaItem: MediaItem
        // A missing file or one of 100 bytes or less is treated as invalid and streamed from the
        // network.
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
        // The previous preload player is detached and released before its replacement is created,
        // so two off-screen players never coexist.
        if (fragileSingleView) {
            val previousPlayer = preloadPlayer
            if (previousPlayer != null) {
                detachListeners(previousPlayer)
                previousPlayer.release()
                AppLogger.logger.d("Fragile single-view: released previous off-screen preload player")
            }
            preloadPlayer = null
            _preloadPlayerState.value = null
            val capabilities = codecCapabilitiesCollector.getCapabilities()
            preloadPlayer = MediaPlayerFactory.createPlayer(context, tunnelingEnabled, capabilities)
            AppLogger.logger.d("Fragile single-view: fresh off-screen preloadPlayer created")
        }
        // Without a player nothing can be loaded, so the flag must stay false.
        if (preloadPlayer == null) {
            isNextVideoPreloaded = false
            AppLogger.logger.d("CROSSFADE: preloadPlayer is null \u2014 not marking video as preloaded: ${item.title}")
            return
        }
        if (!isFragileDecoderDevice()) {
            preloadPlayer?.stop()
            preloadPlayer?.clearMediaItems()
        }
        preloadPlayer?.setMediaItem(mediaItem)
        preloadPlayer?.prepare()
        preloadPlayer?.playWhenReady = false
        preloadPlayer?.seekTo(0L)
        preloadPlayer?.volume = 0.0f
        if (!isFragileDecoderDevice()) {
            // Other devices count as preloaded right after prepare, without waiting for
            // STATE_READY.
            isNextVideoPreloaded = true
            AppLogger.logger.d("CROSSFADE: Preload complete, isNextVideoPreloaded=true for ${item.title}")
            return
        }
        // Fragile decoders: wait until the preload player is ready, at most 10 seconds
        val startedAt = System.currentTimeMillis()
        while (true) {
            // Polls every 50 ms for up to 10,000 ms, so at most about 200 checks. Readiness is
            // checked again before declaring a timeout, so a player that is ready on the last
            // check still counts.
            if (preloadPlayer?.playbackState == Player.STATE_READY || System.currentTimeMillis() - startedAt >= 10000L) {
                if (preloadPlayer?.playbackState == Player.STATE_READY) {
                    isNextVideoPreloaded = true
                    AppLogger.logger.d("CROSSFADE: Fragile-decoder preloaded video ready: ${item.title}")
                    break
                }
                isNextVideoPreloaded = false
                AppLogger.logger.e("CROSSFADE: Fragile-decoder preload timeout for: ${item.title}")
                break
            }
            delay(50L)
        }
    }

    /** Plays the item itself when no screen-sync play command arrived in time. */
    private suspend fun playIfNoScreenSyncCommand(item: ZoneContentItem) {
        delay(8000L)
        if (!screenSyncPlayReceived) {
            // Falls back only if this item is still current.
            if (_currentItem.value?.id == item.id) {
                AppLogger.logger.w("SCREEN-SYNC: Secondary timeout after advance - no play command, playing as fallback")
                playFrom(0L)
            }
        }
    }

    /** Tries up to three times to advance past a failed web page, then schedules a later retry. */
    private suspend fun retryAdvancePastFailedWebPage(item: ZoneContentItem, itemId: String) {
        var attempts = 0
        // Up to three advances with a 750 ms wait after each one that leaves the page current, so
        // at most 2,250 ms of waiting before the 30-second retry.
        while (_currentItem.value?.id == itemId && attempts < 3) {
            attempts++
            advanceToNext()
            if (_currentItem.value?.id == itemId) {
                delay(750L)
            }
        }
        if (_currentItem.value?.id == itemId) {
            AppLogger.logger.w("WEB-PAGE: Could not advance past '${item.title}' \u2014 scheduling retry in 30000ms")
            // Cancels any pending retry so only one delayed retry exists at a time.
            webPageRetryJob?.cancel()
            webPageRetryJob = scope.launch {
                delay(30000L)
                if (_currentItem.value?.id == itemId) {
                    // Incrementing gives a new value on every retry, even when the same page fails
                    // again.
                    _webPageRetryTrigger.value = _webPageRetryTrigger.value + 1
                }
            }
        }
    }

    /** Pauses the player and rewinds it to the start for a loop resync. */
    private fun rewindForLoopResync(): Unit? = player?.let { player ->
        player.pause()
        if (player.currentPosition > 0L) {
            player.seekTo(0L)
        }
    }
}
