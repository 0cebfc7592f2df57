/*
 * Plays one zone's current item at its scheduled time and keeps multiscreen screens in step.
 * playAtScheduledTime picks a target time from the item's scheduled slots, waits for it, and then
 * takes one of three paths: a primary multiscreen screen broadcasts a playAt, a secondary one arms
 * a timeout and waits for a play command, and any other item goes straight to play().
 * playMultiscreenContent handles that play command: it waits until playAt, marks the item busy and
 * playing, and launches timerJob, which calls skipToNext once the item's duration has passed. Both
 * methods share playAtMillis and multiscreenPlayStarted, and playAtScheduledTime resets the flag
 * so that the next command is let through. onMemoryPressure releases the preload and outgoing
 * players depending on the stopping and preload flags.
 */
package io.brararen.service

import android.content.Context
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import content.ZoneInfo
import io.brararen.domain.model.Zone
import io.brararen.domain.model.ZoneContentItem
import java.util.LinkedHashSet
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.server.time.MultiscreenConnectionChecker
import app.schedule.NtpSyncManager
import app.schedule.ScheduleCalculator
import app.schedule.ScheduleRuleMatcher
import layout.repository.PlayerSettingsRepository
import timber.log.Timber

/**
 * The caller owns the mutable flows passed in here and shares them with observers. This class
 * writes the current item, its playback state, the busy and error flags and the preload player
 * into them.
 */
class ZonePlayerImpl(
    private val context: Context,
    private val zone: Zone,
    private val contentRepository: ZoneInfo,
    private val cacheManager: HtmlPathResolver,
    private val proofOfPlayTracker: ProofOfPlayTracker,
    private val appContainer: MultiscreenConnectionChecker,
    private val clock: NtpSyncManager,
    private val mediaPlayer: ScheduleCalculator,
    private val contentRepository2: PlayerSettingsRepository,
    private val errorLog: ErrorLogCaptureService,
    private val ruleEvaluator: ScheduleRuleMatcher,
    private val scope: CoroutineScope,
    private val preloadPlayerState: MutableStateFlow<Player?>,
    private val autoAdvance: Boolean,
    private val currentIndex: MutableStateFlow<Int>,
    private val busyState: MutableStateFlow<Boolean>,
    private val busyFlow: StateFlow<Boolean>,
    private val progressState: MutableStateFlow<String?>,
    private val activeItemIds: LinkedHashSet<String>,
    private val playbackFlow: StateFlow<PlaybackState?>,
    private val contentState: MutableStateFlow<PlaybackState?>,
    private val currentItemFlow: MutableStateFlow<ZoneContentItem?>,
    private val errorState: MutableStateFlow<Boolean>
) : ZonePlayerController {

    /**
     * Coroutine that calls skipToNext when the current item's time is up. It is cancelled before
     * every replacement, so only one advance timer runs at a time.
     */
    private var timerJob: Job? = null
    private var preloadJob: Job? = null
    /**
     * A pending scheduled start. It is cancelled and cleared once a multiscreen play command
     * actually starts the item.
     */
    private var scheduledStartJob: Job? = null
    private var outgoingPlayer: ExoPlayer? = null  // Previous video still transitioning out
    private var hasPreload = false  // True when the next video has been preloaded
    /**
     * Mirrored in preloadPlayerState, and onMemoryPressure always clears both together.
     */
    private var preloadPlayer: ExoPlayer? = null
    /**
     * Set to the item id when a multiscreen video starts through playMultiscreenContent.
     */
    private var currentVideoId: String? = null

    // State tracking
    private var activeItemId: String? = null
    /**
     * Id of the item that timerJob belongs to. It is checked together with timerJob.isActive to
     * drop repeated video play commands for the same item.
     */
    private var timerItemId: String? = null
    /**
     * Wall-clock start of the current timer, taken from System.currentTimeMillis rather than the
     * NTP clock.
     */
    private var contentStartTime: Long? = null
    private var advanceRequested = false

    /**
     * Volatile because it is read here but can be written from other threads. Together with
     * hasPreload, it decides whether memory pressure keeps the preload player.
     */
    @Volatile private var isStopping = false

    /**
     * Synchronized start time in ms. The primary screen stores it before broadcasting, and
     * playMultiscreenContent overwrites it with each accepted command's playAt, including 0.
     */
    private var playAtMillis: Long? = null

    private var isMultiscreenSynced = false

    private var lastSyncTime = 0L

    private var lastProgressTime = 0L

    /** Tracks whether multiscreen play has already been triggered for the current item. */
    private var multiscreenPlayStarted = false

    private var currentItemIndex: Int = 0

    /**
     * Read and cleared on every non-multiscreen pass of playAtScheduledTime, whether or not that
     * pass ends up deferring play().
     */
    private var advancePending: Boolean = false

    private var fallbackPlayed = false

    private var ready = false

    /**
     * Any exception thrown here, including one from play(), comes back as Result.failure instead
     * of propagating to the caller.
     */
    suspend fun playAtScheduledTime(): Result<Unit> {
        return try {
            val currentTime = clock
            val currentItem = currentItemFlow.value

            Timber.d("SCHEDULED-PLAY: Zone ${zone.id}, currentItem=${currentItem?.title}, isMultiscreen=${currentItem?.isMultiscreen}")

            // ntpTime is captured once, before any waiting. Slot selection, the delay and the
            // later freshness check all compare against this same value.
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
            // The chosen slot is the first one in list order whose start is later than now. With
            // slots 1000, 2000 and 3000 and ntpTime 2500 it picks 3000. With ntpTime 3500 nothing
            // qualifies, so the last slot, 3000, is used.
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

            // isFreshScheduledTime compares against the ntpTime taken before the delay. A slot
            // that was just waited for therefore still counts as fresh and becomes playAt, even
            // though that moment has now arrived.
            if (currentItem != null && currentItem.isMultiscreen) {
                val isMaster = appContainer.status.isPrimary
                // Resetting the flag lets the next playMultiscreenContent command through its
                // duplicate check.
                multiscreenPlayStarted = false
                val isFreshScheduledTime = targetTime != null && targetTime > ntpTime

                // Use the scheduled time if it is still in the future, otherwise a fresh 4-second sync window
                val playAtValue = if (isFreshScheduledTime && targetTime != null) {
                    targetTime
                } else {
                    // With a past or missing target, playAt becomes nowMs() plus 4000 ms, so the
                    // broadcast announces a start time that is still ahead.
                    nowMs() + 4000L
                }

                if (!isFreshScheduledTime && targetTime != null) {
                    Timber.w("SCHEDULED-PLAY: CMS scheduledTime $targetTime is in the past, using fresh playAt=$playAtValue for '${currentItem.title}'")
                }

                if (isMaster) {
                    val effectivePlayAt = playAtValue
                    Timber.w("SCHEDULED-PLAY: PRIMARY multiscreen item '${currentItem.title}' - broadcasting playAt=$effectivePlayAt")

                    // playAtMillis and activeItemId are stored before the broadcast goes out and
                    // before the switch timer starts.
                    playAtMillis = effectivePlayAt
                    activeItemId = currentItem.id

                    val idx = currentIndex.value
                    // A missing duration counts as 10 seconds. For example, null gives 10000 ms
                    // and 30 gives 30000 ms.
                    val durationMs = (currentItem.duration ?: 10) * 1000L
                    broadcastMultiscreenPlay(idx, durationMs, effectivePlayAt)

                    startSwitchTimer(currentItem, effectivePlayAt)
                } else {
                    // The WebSocket play command will trigger playback
                    Timber.w("SCHEDULED-PLAY: SECONDARY multiscreen item '${currentItem.title}' - waiting for WebSocket play command")
                    armPlayTimeout(currentItem)
                }
            } else {
                val contentItem = currentItem
                // A null mimeType counts as not a video.
                val isFragileVideo = contentItem?.mimeType?.let { it.startsWith("video/") } ?: false
                val wasAdvancePending = advancePending
                advancePending = false

                // Only an auto-advancing video reached while an advance was pending is deferred.
                // The method then reports success without calling play().
                if (autoAdvance && isFragileVideo && wasAdvancePending) {
                    Timber.d("SCHEDULED-PLAY: Fragile video '${contentItem?.title}' - deferring play() until PlayerView attached")
                    return Result.success(Unit)
                }

                Timber.d("SCHEDULED-PLAY: Calling play() for '${contentItem?.title}'")
                val result = play()
                Timber.d("SCHEDULED-PLAY: play() returned for '${contentItem?.title}', success=${!result.isFailure}")
                // Returns play()'s own Result. The success on the line after this branch is
                // reached only through the multiscreen branch.
                return result
            }

            Result.success(Unit)
        } catch (e: Exception) {
            Timber.e(e, "SCHEDULED-PLAY: Failed to play content at scheduled time")
            Result.failure(e)
        }
    }

    /**
     * There are three cases for the preload player. If the player is stopping with a preloaded
     * video on a device that is not low on RAM, it is kept. The same situation on a low-RAM
     * device, and any other existing preload player, leads to a release. The outgoing player is
     * cleared in every case.
     */
    override fun onMemoryPressure() {
        val lowRam = isLowRamDevice()
        if (preloadPlayer != null && isStopping && hasPreload && !lowRam) {
            Timber.w("MEMORY-PRESSURE: Preserving preloadPlayer for zone ${zone.id} \u2014 multiscreen pre-trigger is active (isNextVideoPreloaded=true)")
        } else if (preloadPlayer != null && isStopping && hasPreload && lowRam) {
            Timber.w("MEMORY-PRESSURE: Releasing preloadPlayer despite active pre-trigger \u2014 low-RAM device, decoder stability priority")
            // Teardown runs stop, clear items, remove listeners and release, in that order. Then
            // the field and the shared flow are both nulled so observers drop the released player.
            preloadPlayer?.stop()
            preloadPlayer?.clearMediaItems()
            preloadPlayer?.let { removeListeners(it) }
            preloadPlayer?.release()
            preloadPlayer = null
            preloadPlayerState.value = null
            hasPreload = false
        } else if (preloadPlayer != null) {
            Timber.w("MEMORY-PRESSURE: Releasing preload player for zone ${zone.id}")
            preloadPlayer?.stop()
            preloadPlayer?.clearMediaItems()
            preloadPlayer?.let { removeListeners(it) }
            preloadPlayer?.release()
            preloadPlayer = null
            preloadPlayerState.value = null
            hasPreload = false
        }
        if (outgoingPlayer != null) {
            Timber.w("MEMORY-PRESSURE: Clearing outgoing player for zone ${zone.id}")
            clearOutgoingPlayer("memory pressure")
        }
    }

    suspend fun playMultiscreenContent(playAt: Long): Result<Unit> {
        return try {
            val item = currentItemFlow.value
            if (item == null || !item.isMultiscreen) {
                Timber.w("SYNC: No multiscreen content to play, current item: ${item?.title}")
                return Result.failure(Exception("No multiscreen content to play"))
            }

            // While already playing, only a command with a playAt goes through, and only if the stored playAt is 0
            if (multiscreenPlayStarted && (playAt <= 0L || playAtMillis != 0L)) {
                Timber.d("SYNC: Ignoring duplicate playMultiscreenContent - already playing ${item.title}")
                return Result.success(Unit)
            }
            multiscreenPlayStarted = true

            setPlaying(true)
            errorState.value = false
            // Clearing activeItemId here undoes the value the primary screen stored in
            // playAtScheduledTime.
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
                // Uses NTP time when an offset is known and system time otherwise. For example,
                // playAt 20000 at now 18800 waits 1200 ms.
                val waitMs = playAt - (if (clock.hasOffset) clock.getNowMs() else System.currentTimeMillis())
                if (waitMs <= 0L) {
                    Timber.w("SYNC: Synchronized playAt already passed by ${-waitMs}ms, playing immediately")
                } else {
                    Timber.w("SYNC: \ud83c\udfaf Precision wait for ${waitMs}ms until synchronized playAt=$playAt")
                    delay(waitMs)
                    Timber.w("SYNC: \ud83c\udfaf Precision play time reached!")
                }
            }

            // scheduledStartJob is cancelled so that a pending scheduled start cannot start this
            // item a second time.
            progressState.value = item.id
            busyState.value = true
            scheduledStartJob?.cancel()
            scheduledStartJob = null

            val isVideo = item.mimeType?.startsWith("video/") == true
            Timber.d("SYNC: WebSocket command - isVideo=$isVideo, resetting timer for sync")

            if (!isVideo) {
                Timber.d("SYNC: Resetting image timer to 0 for synchronization: ${item.title}")
                val durationMs = (item.duration ?: 10) * 1000L
                contentState.value = PlaybackState.Playing(item.id, 0L, durationMs)
                Timber.d("SYNC: Set state to Playing for HTML package/image: ${item.title}")
                // The timer is aimed at playAt plus the duration so that every screen advances at
                // the same moment. For example, playAt 20000, duration 10000 and nowMs() 21000
                // give 9000 ms. A negative result is clamped to 0.
                val timerDelay = if (playAt > 0L) {
                    max(0L, playAt + durationMs - nowMs())
                } else {
                    durationMs
                }
                timerJob?.cancel()
                timerItemId = item.id
                contentStartTime = System.currentTimeMillis()
                timerJob = scope.launch {
                    delay(timerDelay)
                    skipToNext()
                }
                startProgressUpdates(timerDelay)
            } else {
                // Start the video on the main thread; this part must not be cancelled
                withContext(Dispatchers.Main + NonCancellable) {
                    play()
                }

                val durationMs = (item.duration ?: 10) * 1000L
                // A live timer for this same item means the video was already started by an
                // earlier command, so the timer is not restarted.
                if (timerItemId == item.id && timerJob?.isActive == true) {
                    Timber.d("SYNC: Timer already running for ${item.title}, ignoring duplicate play command")
                } else {
                    // Uses the same end-time rule as the image path: with playAt 0 the full
                    // duration is used, and otherwise the delay is clamped at 0.
                    val timerDelay = max(0L, if (playAt > 0L) playAt + durationMs - nowMs() else durationMs)
                    Timber.d("SYNC: Starting video timer for advancement: ${item.title} (delay=${timerDelay}ms, base=${durationMs}ms)")
                    timerJob?.cancel()
                    timerItemId = item.id
                    contentStartTime = System.currentTimeMillis()
                    timerJob = scope.launch {
                        delay(timerDelay)
                        skipToNext()
                    }
                    startProgressUpdates(timerDelay)
                }
            }

            // Non-video items are reported to proofOfPlayTracker at this point. Videos only record
            // their id.
            if (isVideo) {
                currentVideoId = item.id
            } else {
                proofOfPlayTracker.onContentStarted(zone.id, item)
            }
            Timber.d("SYNC: Multiscreen content started: ${item.title}")
            Result.success(Unit)
        } catch (e: Exception) {
            Timber.e(e, "SYNC: Failed to play multiscreen content")
            Result.failure(e)
        }
    }

    /**
     * Returns busyFlow as it was passed in. This class writes busy changes through busyState.
     */
    override fun observeBusy(): StateFlow<Boolean> {
        return busyFlow
    }

}
