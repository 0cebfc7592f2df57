package app.ui.component

import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

/**
 * Graphics layer: scaleX/scaleY scale the content from the top-left corner;
 * translation offsets it by percent of the layer size.
 */
class LayerScaleOffsetBlockAlt(
    private val scaleX: Float,
    private val scaleY: Float,
    private val translationXPercent: Float,
    private val translationYPercent: Float
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(block: GraphicsLayerScope) {
        block.scaleX = scaleX
        block.scaleY = scaleY
        // The top-left origin keeps that corner fixed while scaling, so the percent offsets below
        // place the content predictably.
        block.transformOrigin = TransformOrigin(0f, 0f)
        // The offset is a percent of the unscaled layer size, e.g. width 1280 and 50 percent give
        // 640 px.
        block.translationX = block.size.width * translationXPercent / 100
        block.translationY = block.size.height * translationYPercent / 100
    }
}
