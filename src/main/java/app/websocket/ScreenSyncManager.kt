/*
 * Bridges screen-sync WebSocket messages to the zone players and to the HTTP play-ready call.
 * Constructing the singleton installs two callbacks on WebSocketService, and each incoming play or
 * advance message is handled in a coroutine on a main-thread scope that reads the current zone
 * players from ZonePlayerManager. Play messages are de-duplicated per content id. They then either
 * start ZonePlayerImpl players at the message's playAt time or start matching Ready players.
 * Advance messages move every zone on, subject to a per-player cooldown and fallback checks. The
 * subscribe and unsubscribe methods keep WebSocketService.syncId and the private-screen-sync
 * channels in step.
 */
package app.websocket

import app.playback.ZonePlayerImpl
import app.playback.ZonePlayerManager
import app.playback.PlaybackState
import dagger.Lazy
import io.brararen.data.remote.ApiService
import io.brararen.data.remote.model.MultiscreenPlayReadyRequest
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import layout.repository.ApiSettingsRepository
import timber.log.Timber

@Singleton
class ScreenSyncManager @Inject constructor(
    private val webSocketService: WebSocketService,
    private val apiService: ApiService,
    private val apiSettingsRepository: ApiSettingsRepository,
    private val zonePlayerManager: Lazy<ZonePlayerManager>
) {
    /**
     * Every callback coroutine runs on the main dispatcher, so pendingPlays and the player fields
     * written below are touched from that one thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Maps a play message's contentId to the receive time of the last play command accepted for
     * it; ignored duplicates do not refresh the stored time.
     */
    private val pendingPlays = mutableMapOf<String, Long>()
    /**
     * Width of the duplicate window: a repeat play for the same contentId within 500 ms of the
     * last accepted one is dropped.
     */
    private val duplicateWindowMs = 500L

    init {
        // Assigning the callback replaces any handler WebSocketService held before; the handler
        // only launches a coroutine, so the caller returns at once.
        webSocketService.onScreenSyncPlayCallback = { msg ->
            scope.launch {
                try {
                    val receiveTime = System.currentTimeMillis()
                    // Used only for the log line, as serverTime minus timestamp; for example 1250
                    // − 1200 gives 50 ms.
                    val latency = msg.serverTime - msg.timestamp
                    Timber.w("SCREEN-SYNC: PLAY COMMAND RECEIVED for ${msg.contentId} - latency=${latency}ms, syncId=${msg.syncId}")
                    
                    // Duplicate protection
                    val lastProcessTime = pendingPlays[msg.contentId]
                    // Suppose a play is accepted at t=1000. A repeat at t=1300 (300 ms later) is
                    // ignored, while one at t=1600 (600 ms later) is handled and becomes the new
                    // reference time.
                    if (lastProcessTime != null && (receiveTime - lastProcessTime) < duplicateWindowMs) {
                        Timber.d("SCREEN-SYNC: Ignoring duplicate play for ${msg.contentId} (processed ${receiveTime - lastProcessTime}ms ago)")
                        return@launch
                    }
                    pendingPlays[msg.contentId] = receiveTime

                    // Strips the prefix so "api-content-42" becomes "42" for the comparison below;
                    // an id without the prefix is left unchanged.
                    val targetContentId = msg.contentId.removePrefix("api-content-")
                    var started = 0
                    // zonePlayerManager is a dagger Lazy, so the manager is first obtained when a
                    // message is handled, and the zone players are read as a snapshot at that
                    // moment.
                    val players = zonePlayerManager.get().zonePlayers.value
                    for (player in players.values) {
                        val item = player.currentContent.value
                        val currentId = item?.id ?: ""
                        val currentContentId = item?.contentId ?: ""
                        // ZonePlayerImpl players are told to start at playAt whatever content they
                        // hold; the ids read above only feed the log, and the continue skips the
                        // matching path.
                        if (player is ZonePlayerImpl) {
                            Timber.d("SCREEN-SYNC: Play attempt - msg=${msg.contentId}, currentId=$currentId, currentContentId=$currentContentId, state=${player.state.value}")
                            val result = player.playScreenSyncContent(msg.playAt)
                            if (result.isSuccess) {
                                started++
                                Timber.d("SCREEN-SYNC: Started playback on zone ${player.zone.id}")
                            } else {
                                Timber.e("SCREEN-SYNC: Failed to start playback on zone ${player.zone.id}")
                            }
                            continue
                        }
                        // Other player types with no current item are skipped; for the rest, any
                        // one of the five id comparisons is enough. For example, currentId
                        // "api-content-42-3" loses its prefix to become "42-3", splits to "42",
                        // and matches a message for "42".
                        if (item != null) {
                            // Match the current item by id or content id, with or without the "api-content-" prefix
                            val matches = currentId == msg.contentId ||
                                currentContentId == msg.contentId ||
                                currentContentId == targetContentId ||
                                currentId.removePrefix("api-content-").split("-").first() == msg.contentId ||
                                currentContentId.removePrefix("api-content-") == msg.contentId
                            if (!matches) {
                                continue
                            }
                            // A matching player that is not in PlaybackState.Ready is neither
                            // started nor counted.
                            if (player.state.value is PlaybackState.Ready) {
                                player.play()
                                started++
                                Timber.d("SCREEN-SYNC: Started playback on zone ${player.zone.id}")
                            } else {
                                Timber.d("SCREEN-SYNC: Zone ${player.zone.id} content matches but not ready, skipping")
                            }
                        }
                    }

                    // started counts successful playScreenSyncContent results plus play() calls on
                    // matching Ready players.
                    if (started > 0) {
                        Timber.w("SCREEN-SYNC: Playback started on $started screen(s)")
                    } else {
                        Timber.w("SCREEN-SYNC: No screens were ready to play ${msg.contentId}")
                    }
                } catch (e: Exception) {
                    Timber.e(e, "SCREEN-SYNC: Failed to handle play command")
                }
            }
        }

        // Advance messages are applied to every zone player regardless of their contentId, with
        // extra checks for ZonePlayerImpl.
        webSocketService.onScreenSyncAdvanceCallback = { msg ->
            scope.launch {
                try {
                    Timber.d("SCREEN-SYNC: Advancing all zones to next item (syncId=${msg.syncId})")
                    val players = zonePlayerManager.get().zonePlayers.value
                    // Each player is handled in its own coroutine on the same scope, so a return
                    // for one player ends only that player's coroutine.
                    players.values.forEach { player ->
                        scope.launch {
                            if (player is ZonePlayerImpl) {
                                val now = System.currentTimeMillis()
                                val cooldownMs = 3000L
                                // Suppose lastSyncTime is 10000 and now is 12000. That is 2000 ms,
                                // under 3000, so the command is ignored for this player and
                                // lastSyncTime is left unchanged.
                                val timeSinceLastSync = now - player.lastSyncTime
                                if (timeSinceLastSync < cooldownMs) {
                                    Timber.d("SCREEN-SYNC: Advance command ignored (cooldown, ${timeSinceLastSync}ms since last)")
                                } else {
                                    val fallbackPlaying = player.fallbackPlayed
                                    val contentStartTime = player.contentStartTime
                                    // The current item can block the advance only when
                                    // fallbackPlayed is set and a start time is known.
                                    if (fallbackPlaying && contentStartTime != null) {
                                        val contentAge = now - contentStartTime
                                        val item = player.currentContent.value
                                        // Duration is in seconds and defaults to 10 when there is
                                        // no item or duration. A 15 s item gives 15000 ms, so if
                                        // it is 12000 ms old (under 13000) the advance is dropped.
                                        val durationMs = (item?.duration ?: 10) * 1000L
                                        if (contentAge < (durationMs - 2000L)) {
                                            Timber.d("SCREEN-SYNC: Advance command ignored (content still playing, ${contentAge}ms/${durationMs}ms elapsed)")
                                            Timber.d("SCREEN-SYNC: Advanced zone ${player.zone.id} to next item")
                                            return@launch
                                        }
                                    }

                                    // Recording now starts the 3000 ms cooldown for the next
                                    // advance. The following lines clear the fallback flag, mark
                                    // the advance as requested, cancel any pending timerJob, and
                                    // clear the timer item and start time before
                                    // performScreenSyncAdvance runs.
                                    player.lastSyncTime = now
                                    Timber.w("SCREEN-SYNC: Advance command received, advancing to next item")
                                    player.fallbackPlayed = false
                                    player.advanceRequested = true
                                    player.timerJob?.cancel()
                                    player.timerItemId = null
                                    player.contentStartTime = null
                                    // performScreenSyncAdvance() runs in the player's own scope, after its timer
                                    // state has been reset above.
                                    player.scope.launch {
                                        player.performScreenSyncAdvance()
                                    }
                                }
                            } else {
                                // Players other than ZonePlayerImpl advance without the cooldown
                                // and fallback checks.
                                player.next()
                            }
                            Timber.d("SCREEN-SYNC: Advanced zone ${player.zone.id} to next item")
                        }
                    }
                } catch (e: Exception) {
                    Timber.e(e, "SCREEN-SYNC: Failed to handle advance command")
                }
            }
        }
    }

    /**
     * Switches this device to screen-sync group syncId: it leaves the previous group's channel,
     * records the new id on WebSocketService, and joins both the shared and the group channel if
     * the socket is connected.
     */
    fun subscribeScreenSync(syncId: Int) {
        Timber.i("SCREEN-SYNC: Subscribing to screen-sync.$syncId channel")
        val currentSyncId = webSocketService.syncId
        val isSameSyncId = currentSyncId == syncId
        val isAlreadySubscribed = webSocketService.subscribedChannels.contains("private-screen-sync.$syncId")
        
        // Returns early only when the id is unchanged and the group channel is already in
        // subscribedChannels; the same id without a subscription falls through and subscribes
        // again.
        if (isSameSyncId && isAlreadySubscribed) {
            Timber.d("Already subscribed to screen-sync group $syncId, skipping")
            return
        }
        
        // Moving from group 3 to group 5, for example, unsubscribes private-screen-sync.3 first
        // and keeps the shared private-screen-sync channel.
        if (currentSyncId != null && currentSyncId != syncId) {
            webSocketService.unsubscribe("private-screen-sync.$currentSyncId")
        }
        
        // The id is stored even when disconnected, in which case no channel is joined here.
        webSocketService.syncId = syncId

        if (webSocketService.connectionState.value == ConnectionState.CONNECTED) {
            webSocketService.subscribeToChannel("private-screen-sync")
            webSocketService.subscribeToChannel("private-screen-sync.$syncId")
        }
    }

    /**
     * Posts the play-ready request for contentId with the chosen playAt. It returns true only for
     * a successful HTTP response, and false when settings are not configured, the server rejects
     * the request, or any exception is thrown.
     */
    suspend fun triggerScreenSyncPlayReady(contentId: String, serverTime: Long, playAt: Long): Boolean {
        try {
            // Suspends until apiSettings emits and uses only that first value.
            val settings = apiSettingsRepository.apiSettings.first()
            if (!settings.isConfigured()) {
                Timber.w("SCREEN-SYNC: Cannot trigger play-ready - API not configured")
                return false
            }

            // With screenId 7, contentId "42" and playAt 5000, this gives
            // "sync-screen-7-content-42-5000", so repeat requests for the same content and start
            // time share one id.
            val batchId = "sync-screen-${settings.screenId}-content-$contentId-$playAt"
            // Used only for the log: how many ms ahead of the local clock playAt lies, negative if
            // it has already passed.
            val futureDelta = playAt - System.currentTimeMillis()
            Timber.w("SCREEN-SYNC: Primary sending play-ready for contentId=$contentId, playAt=$playAt (+${futureDelta}ms)")
            
            val response = apiService.notifyScreenSyncPlayReady(
                settings.screenId,
                MultiscreenPlayReadyRequest(
                    contentId = contentId,
                    serverTime = serverTime,
                    playAt = playAt,
                    batchId = batchId
                )
            )

            if (response.isSuccessful) {
                Timber.w("SCREEN-SYNC: Server acknowledged play-ready - will broadcast at $playAt")
                return true
            } else {
                Timber.e("SCREEN-SYNC: Server rejected play-ready (${response.code()})")
                return false
            }
        } catch (e: Exception) {
            Timber.e(e, "SCREEN-SYNC: HTTP play-ready call failed")
            return false
        }
    }

    /**
     * Does nothing when no group is set; otherwise it clears syncId first, so a later
     * subscribeScreenSync sees no previous group.
     */
    fun unsubscribeScreenSync() {
        Timber.i("SCREEN-SYNC: Unsubscribing from screen-sync channels")
        val syncId = webSocketService.syncId
        if (syncId != null) {
            webSocketService.syncId = null
            // When disconnected, only the id is cleared and no unsubscribe is sent; otherwise the
            // group channel is left before the shared one.
            if (webSocketService.connectionState.value == ConnectionState.CONNECTED) {
                webSocketService.unsubscribe("private-screen-sync.$syncId")
                webSocketService.unsubscribe("private-screen-sync")
            }
        }
    }
}
