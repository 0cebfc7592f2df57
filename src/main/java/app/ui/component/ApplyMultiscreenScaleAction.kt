/*
 * Applies absolute multiscreen geometry to a PlayerView: it turns target content sizes from
 * MultiscreenSettings into scale factors against the view's current measured size and applies the
 * settings' pixel offsets as translations. Since scaling depends on the measured size, it must run
 * after the view has been laid out.
 */
package app.ui.component

import androidx.media3.ui.PlayerView
import app.util.AppLogger
import io.brararen.domain.model.MultiscreenSettings

class ApplyMultiscreenScaleAction(
    private val playerView: PlayerView,
    private val settings: MultiscreenSettings,
) : () -> Unit {
    override fun invoke() {
        // A view that has not been laid out yet reports zero size, and dividing by that would give
        // an infinite scale, so nothing is applied until both sides are positive.
        if (playerView.width > 0 && playerView.height > 0) {
            // Use absolute values from settings
            // Calculate scale factors as ratio of target size to view size
            val targetWidth = settings.contentWidth!!
            // Example: a target of 960 on a 1920-wide view gives scaleX 0.5.
            val scaleX = targetWidth.toFloat() / playerView.width
            playerView.scaleX = scaleX

            val targetHeight = settings.contentHeight!!
            val scaleY = targetHeight.toFloat() / playerView.height
            playerView.scaleY = scaleY

            val targetX = settings.offsetXPx!!
            // The offsets are raw pixels applied as-is and are not scaled.
            playerView.translationX = targetX.toFloat()
            val targetY = settings.offsetYPx!!
            playerView.translationY = targetY.toFloat()

            AppLogger.d(
                "MULTISCREEN SINGLE (ABSOLUTE): scaleX=${playerView.scaleX}, scaleY=${playerView.scaleY}, " +
                        "transX=${playerView.translationX}, transY=${playerView.translationY}, " +
                        "viewSize=${playerView.width}x${playerView.height}",
            )
        }
    }
}
