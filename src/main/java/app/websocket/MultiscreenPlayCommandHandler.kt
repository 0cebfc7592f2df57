/*
 * Starts synchronized playback of one multiscreen content item across the zone players exposed by
 * the manager's screen manager. A command must first pass a per-content duplicate window held in
 * manager.lastPlayTimes and a display-id filter. Each zone's current item (syncFlow) and upcoming
 * item (contentFlow) are then compared to the content id, with or without the api-content- prefix.
 * A ZonePlayerImpl zone one item behind is advanced before matching. Matching ZonePlayerImpl zones
 * get playMultiscreenContent at the command timestamp, while other zones play only when Ready.
 * Outcomes are only logged; nothing is returned.
 */
package app.websocket

import app.playback.PlaybackState
import app.playback.ZonePlayerImpl
import timber.log.Timber

/**
 * Handles a multiscreen play command: starts the matching multiscreen content on
 * every zone showing it, advancing zones whose next item is the matching one.
 */
class MultiscreenPlayCommandHandler(
    private val message: MultiscreenPlayMessage,
    private val manager: WebSocketMultiscreenManager
) {
    suspend fun run() {
        try {
            val receiveTime = System.currentTimeMillis()
            val serverTime = message.serverTime
            // Latency is used only for logging. A serverTime of zero or below reports 0 instead of
            // the full epoch time. For example, receipt at 1,000,250 with serverTime 1,000,000
            // gives 250.
            val latency = if (serverTime > 0) receiveTime - serverTime else 0

            Timber.w("SYNC: 🎯 MULTISCREEN PLAY COMMAND RECEIVED for ${message.contentId} - latency=${latency}ms, serverTime=$serverTime, receiveTime=$receiveTime")

            // Deduplication: ignore a repeated command for the same content within the duplicate window
            val lastPlayTime = manager.lastPlayTimes[message.contentId]
            // With a window of 500 ms, a repeat for the same content 300 ms after the last
            // accepted one is dropped, while one arriving after 600 ms passes.
            if (lastPlayTime != null && receiveTime - lastPlayTime < manager.duplicatePlayWindowMs) {
                Timber.d("SYNC: Ignoring duplicate MULTISCREEN.PLAY for ${message.contentId} (last processed ${receiveTime - lastPlayTime}ms ago)")
                return
            }
            // The time is recorded before the display check below, so a command aimed at another
            // display still opens the window for that content id.
            manager.lastPlayTimes[message.contentId] = receiveTime

            // Only handle PLAY commands targeted at our display ID
            val ourDisplayId = manager.currentDisplayName?.toIntOrNull()
            // Filtering applies only when both ids are known: a message without displayId, or a
            // display name that is not an integer, lets the command through.
            if (message.displayId != null && ourDisplayId != null && message.displayId != ourDisplayId) {
                Timber.d("SYNC: Ignoring MULTISCREEN.PLAY for display_id=${message.displayId}, our display_id=$ourDisplayId")
                return
            }

            // For contentId 42 this is api-content-42. The matching below also accepts a zone item
            // whose id is 42 when the message itself carries api-content-42.
            val apiContentId = "api-content-${message.contentId}"

            // Find zones with this content - check both with and without api-content- prefix
            val zones = manager.screenManagerProvider.get().zonePlayers.value
            var startedCount = 0
            var contentFound = false

            Timber.w("SYNC: 🎯 Looking for content with ID: ${message.contentId} or $apiContentId in ${zones.size} zones")

            for (zoneController in zones.values) {
                var content = zoneController.syncFlow.value
                var state = zoneController.state.value
                val next = zoneController.contentFlow.value
                val nextApiId = next?.id?.let { "api-content-$it" }

                val nextMatches = next != null && next.isMultiscreen &&
                    (next.id == message.contentId || nextApiId == message.contentId || next.id == apiContentId)
                val currentMatches = content != null && content.isMultiscreen &&
                    (content.id == message.contentId ||
                        content.id?.let { "api-content-$it" } == message.contentId ||
                        content.id == apiContentId)

                // The zone is one item behind: advance it so the matching item becomes current
                if (nextMatches && !currentMatches && zoneController is ZonePlayerImpl) {
                    Timber.w("SYNC: 🎯 Zone ${zoneController.zone.id} is slightly behind! Next item matches multiscreen play command: ${next?.title}. Advancing early to catch up.")
                    // Only ZonePlayerImpl zones are advanced; other player types keep the behind
                    // item and will not match below.
                    zoneController.next()
                    // Content and state are re-read because next() changes both flows.
                    content = zoneController.syncFlow.value
                    state = zoneController.state.value
                }

                Timber.d("SYNC: Zone ${zoneController.zone.id}: content=${content?.id}, title=${content?.title}, isMultiscreen=${content?.isMultiscreen}, state=$state")

                // Try both with and without api-content- prefix
                val contentApiId = content?.id?.let { "api-content-$it" }
                // Recomputed rather than reusing currentMatches, since content may have changed
                // through the advance above.
                val matches = content != null && content.isMultiscreen &&
                    (content.id == message.contentId || contentApiId == message.contentId || content.id == apiContentId)

                if (matches) {
                    contentFound = true
                    // Multiscreen-capable player: start synchronized playback at the command's timestamp
                    if (zoneController is ZonePlayerImpl) {
                        // A failed Result is logged and the loop continues with the remaining
                        // zones.
                        val result = zoneController.playMultiscreenContent(message.timestamp)
                        if (result.isSuccess) {
                            startedCount++
                            Timber.d("SYNC: Started multiscreen playback on zone ${zoneController.zone.id}")
                        } else {
                            Timber.e(result.exceptionOrNull(), "SYNC: Failed to start multiscreen playback on zone ${zoneController.zone.id}")
                        }
                    } else {
                        // Other players start only once they are ready
                        when (state) {
                            is PlaybackState.Ready -> {
                                // Non-Ready states are skipped without retry here, so startedCount
                                // counts only zones actually told to play.
                                zoneController.play()
                                startedCount++
                                Timber.d("SYNC: Started playback on zone ${zoneController.zone.id}")
                            }
                            else -> {
                                Timber.d("SYNC: Zone ${zoneController.zone.id} has matching content but state is $state, skipping")
                            }
                        }
                    }
                } else {
                    if (content?.isMultiscreen == true) {
                        Timber.w("SYNC: Zone ${zoneController.zone.id} has multiscreen content but ID mismatch: ${content.id} != ${message.contentId}")
                    }
                }
            }

            // contentFound separates the case where a matching zone could not start from the case
            // where no zone holds the item at all.
            if (startedCount == 0) {
                if (contentFound) {
                    Timber.w("SYNC: Content ${message.contentId} found but not ready to play yet - will play when it reaches Ready state")
                } else {
                    Timber.w("SYNC: Content ${message.contentId} not at current playlist position yet - playlist will cycle to it naturally")
                }
            }

            // Checked again, so a zero count also logs the overall failure line after the specific
            // reason above.
            if (startedCount == 0) {
                Timber.w("SYNC: Multiscreen playback failed to start on any screen")
            } else {
                Timber.d("SYNC: Multiscreen playback started on $startedCount screens")
            }

        } catch (e: Exception) {
            // An exception ends the loop early, leaving the remaining zones untouched while the
            // dedup time stays recorded.
            Timber.e(e, "SYNC: Failed to handle MULTISCREEN_PLAY command")
        }
    }
}
