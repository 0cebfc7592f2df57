/*
 * Applies alpha, resize mode and transform to a PlayerView, and absolute mode wins over
 * centerPivot when both are set. Absolute mode fills the frame and applies the given scale and
 * translation from the top-left corner; otherwise the view fits its aspect ratio with scale and
 * translation reset.
 */
package app.ui.component

import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import app.util.AppLogger

/** Alpha, resize mode and scale/translation for a PlayerView. */
private class PlayerViewLayoutBlock(
    private val alpha: Float,
    private val scaleX: Float,
    private val scaleY: Float,
    private val absoluteMode: Boolean,
    private val centerPivot: Boolean,
    private val translationX: Float,
    private val translationY: Float
) : (PlayerView) -> Unit {
    override fun invoke(pv: PlayerView) {
        pv.alpha = alpha
        when {
            absoluteMode -> {
                pv.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
                pv.scaleX = scaleX
                pv.scaleY = scaleY
                // A pivot at the origin keeps the top-left corner fixed: a 1920-wide view at
                // scaleX 0.5 spans 0 to 960 before translationX moves it.
                pv.pivotX = 0f
                pv.pivotY = 0f
                pv.translationX = translationX
                pv.translationY = translationY
                AppLogger.d("MULTISCREEN VIEW A (ABSOLUTE): scaleX=$scaleX, scaleY=$scaleY, transX=$translationX, transY=$translationY, viewSize=${pv.width}x${pv.height}")
            }
            centerPivot -> {
                // RESIZE_MODE_FIT, no scaling, pivot at center.
                pv.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                pv.scaleX = 1f
                pv.scaleY = 1f
                // This centers the pivot, which does not move the view at scale 1; width is still
                // 0 before the first layout.
                pv.pivotX = pv.width / 2f
                pv.pivotY = pv.height / 2f
                pv.translationX = 0f
                pv.translationY = 0f
            }
            else -> {
                pv.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                pv.scaleX = 1f
                pv.scaleY = 1f
                pv.pivotX = pv.width / 2f
                pv.pivotY = pv.height / 2f
                pv.translationX = 0f
                pv.translationY = 0f
            }
        }
    }
}
