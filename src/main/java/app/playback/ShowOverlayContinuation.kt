package app.playback

import app.util.AppLogger
import app.websocket.ShowOverlayMessage
import io.brararen.domain.model.TransitionType
import io.brararen.domain.model.Zone
import io.brararen.domain.model.ZoneContentItem
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs the body of showOverlay(item) for a multiscreen content item.
 */
class ShowOverlayContinuation(
    private val manager: ZonePlayerManagerImpl,
    private val item: ZoneContentItem
) {
    /**
     * Steps run in a fixed order: skip if this content's overlay is already active, move the other
     * zones off multiscreen items, load the fullscreen-zone player, then show the overlay through
     * the WebSocket path or the single-device overlay manager.
     */
    suspend fun run() {
        val overlayManager = manager.overlayManager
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
        manager.zonePlayersState.value.forEach { (zoneId, zonePlayer) ->
            // Skip fullscreen-zone - we're re-loading it with content
            if (zoneId != "fullscreen-zone") {
                // Each zone advances in its own coroutine and run() does not wait for them, so the
                // fullscreen load and overlay display can happen before any zone has finished.
                manager.coroutineScope.launch {
                    // The loop is capped at 10 passes so a zone holding only multiscreen items
                    // cannot spin forever. A null current item ends the loop after one pass
                    // without seeking.
                    var attempts = 0
                    val maxAttempts = 10

                    // Get initial snapshot
                    zonePlayer.getSnapshot()

                    // Skip multiscreen items until we find a non-multiscreen one
                    do {
                        val currentItem = zonePlayer.getSyncFlow().currentItem.value
                        if (currentItem != null && !currentItem.isMultiscreen()) {
                            AppLogger.logger.d("OVERLAY: Reset zone $zoneId to first non-multiscreen item: ${currentItem.title}")
                            break
                        }
                        if (currentItem != null && currentItem.isMultiscreen()) {
                            AppLogger.logger.d("OVERLAY: Skipping multiscreen item ${currentItem.title}, advancing to next")
                            // Skip to next item
                            zonePlayer.seekToStart()
                        }
                        attempts++
                    } while (attempts < maxAttempts && currentItem != null && currentItem.isMultiscreen())

                    // The loop ends early through break, or through a null item at attempts 1, so
                    // this warns only after 10 passes that all saw multiscreen items.
                    if (attempts >= maxAttempts) {
                        AppLogger.logger.w("OVERLAY: Could not find non-multiscreen item after $maxAttempts attempts")
                    }
                }
            }
        }

        // Get or create fullscreen-zone player
        val existingFullscreenPlayer = manager.zonePlayersState.value["fullscreen-zone"]

        // Position and size are fractions from 0 to 1, so this covers the whole screen, and zIndex
        // 1000 places it above the regular zones. It is only passed to createPlayer, so a reused
        // player keeps the zone it was built with.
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
            transitionInMs = 0,
            createdAt = Instant.now(),
            updatedAt = Instant.now()
        )

        // syncNow runs before skipToNext so the skip lands on freshly synced content. Failures are
        // logged and not rethrown.
        if (existingFullscreenPlayer != null) {
            // Re-use existing player - force it to reload content
            AppLogger.logger.d("OVERLAY: Reusing existing fullscreen-zone player")
            manager.coroutineScope.launch {
                try {
                    // Sync to get fresh content
                    existingFullscreenPlayer.syncNow()
                    existingFullscreenPlayer.skipToNext()
                    AppLogger.logger.d("OVERLAY: Reloaded content into existing fullscreen-zone player")
                } catch (e: Exception) {
                    AppLogger.logger.e(e, "OVERLAY: Failed to reload content")
                }
            }
        } else {
            // Create new player
            val fullscreenPlayer = manager.zonePlayerPool.createPlayer(synthZone)
            // The map is copied and reassigned so the StateFlow sees a new, unequal value and
            // notifies collectors. Changing the current map in place would emit nothing.
            val targetMap = manager.zonePlayersState.value.toMutableMap()
            targetMap.put("fullscreen-zone", fullscreenPlayer)
            manager.zonePlayersState.value = targetMap
            AppLogger.logger.d("OVERLAY: Created new fullscreen-zone player")

            // Load the content into the newly created player
            manager.coroutineScope.launch {
                try {
                    fullscreenPlayer.syncNow()
                    fullscreenPlayer.skipToNext()
                    AppLogger.logger.d("OVERLAY: Loaded content into new fullscreen-zone player")
                } catch (e: Exception) {
                    AppLogger.logger.e(e, "OVERLAY: Failed to load content")
                }
            }
        }

        // Use WebSocket overlay system for multiscreen
        val isActive = manager.webSocketMultiscreenManager.isMultiscreenActive()
        // duration is in milliseconds and item.duration defaults to 10, so a null duration gives
        // 10_000 and 15 gives 15_000.
        if (isActive) {
            AppLogger.logger.d("OVERLAY: Using WebSocket overlay system")

            // Show overlay via WebSocket manager
            // This will handle primary/secondary device logic and broadcast to others
            val duration = (item.duration ?: 10) * 1000L

            val webSocketOverlayManager = manager.webSocketOverlayManager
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
                                scheduledStartTime = scheduledStartTime,
                                triggerTime = triggerTime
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
}
