/*
 * Used as a graphicsLayer block: scales both axes by one factor, translates by fixed pixel
 * offsets, and leaves clipping off.
 */
package app.ui.component

import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

class ScaleAndOffsetLayer(
    private val scale: Float,
    private val offsetX: Float,
    private val offsetY: Float
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) {
        layer.scaleX = scale
        layer.scaleY = scale
        layer.translationX = offsetX
        layer.translationY = offsetY
        // A top-left origin keeps scaling from shifting the corner, so scale 2 with offsets 10 and
        // 20 puts the top-left at exactly 10,20.
        layer.transformOrigin = TransformOrigin(0f, 0f)
        layer.clip = false
    }
}
