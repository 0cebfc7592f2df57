/*
 * Renders the first active overlay zone full screen by reusing an existing zone player rather than
 * creating one. It tries the player stored under the fixed key "fullscreen-zone". Failing that, it
 * uses any player whose current content id matches the overlay content id. The last fallback is a
 * translucent red box. Nothing is drawn when the list is empty or when no zone is active.
 */
package app.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import app.util.AppLogger
import app.playback.ZonePlayerController
import app.server.time.MultiscreenOverlayZone

@Composable
fun MultiscreenOverlay(
    overlayZones: List<MultiscreenOverlayZone>,
    zonePlayers: Map<String, ZonePlayerController>,
    modifier: Modifier = Modifier,
    index: Int = 1,
    showControls: Boolean = true,
    muted: Boolean = false
) {
    // Runs on every recomposition and logs the total and active zone counts.
    AppLogger.logger.d("OVERLAY UI: Rendering with ${overlayZones.size} overlays, active: ${overlayZones.count { it.isActive }}")
    if (overlayZones.isEmpty()) return

    // Show the active overlay content
    val activeOverlay = overlayZones.firstOrNull { it.isActive }

    AppLogger.logger.d("OVERLAY UI: Active overlay: ${activeOverlay?.id}, content: ${activeOverlay?.content?.title}")

    // If overlays exist but none is active, nothing is emitted.
    if (activeOverlay != null) {
        AppLogger.logger.d("OVERLAY UI: Showing active overlay, looking for fullscreen-zone player")
        AppLogger.logger.d("OVERLAY UI: Available zone players: ${zonePlayers.keys.joinToString()}")

        // Prefer the fullscreen-zone player
        Box(modifier = modifier.fillMaxSize()) {
            // The lookup uses this exact literal, so a player stored under any other key is
            // skipped here.
            val fullscreenZonePlayer = zonePlayers["fullscreen-zone"]
            AppLogger.logger.d("OVERLAY UI: fullscreen-zone player found: ${fullscreenZonePlayer != null}")
            // Each elvis run block runs only when the lookup before it yields null.
            fullscreenZonePlayer?.let { fullscreenPlayer ->
                AppLogger.logger.d("OVERLAY UI: Rendering ZoneContainer for fullscreen-zone")
                // The index value (1 by default) becomes screenPosition, and showControls switches
                // debugging on.
                ZoneContainer(
                    zonePlayer = fullscreenPlayer,
                    modifier = Modifier.fillMaxSize(),
                    screenPosition = index,
                    enableDebugging = showControls
                )
            } ?: run {
                // Fallback: use the zone player whose current item is the overlay content
                zonePlayers.values.firstOrNull { it.currentContent.value?.id == activeOverlay.content.id }?.let { fallbackPlayer ->
                    ZoneContainer(
                        zonePlayer = fallbackPlayer,
                        modifier = Modifier.fillMaxSize(),
                        screenPosition = index,
                        enableDebugging = showControls
                    )
                } ?: run {
                    // Final fallback: show a placeholder
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Red.copy(alpha = 0.3f))
                    )
                }
            }
        }
    }
}
