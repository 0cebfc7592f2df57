/*
 * Works like the fixed-scale layer blocks, but one uniform scale is read from the ScreenConfig on
 * each invocation and anchored top-left, and translation is a percentage of the layer size.
 */
package app.ui.component

import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import io.brararen.domain.model.ScreenConfig

/** Graphics layer: scale from config, translation by percent of the layer size. */
internal class ScreenConfigLayerBlock(
    private val screenConfig: ScreenConfig,
    private val translationXPercent: Float,
    private val translationYPercent: Float
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(block: GraphicsLayerScope) {
        block.scaleX = screenConfig.scale
        block.scaleY = screenConfig.scale
        block.transformOrigin = TransformOrigin(0f, 0f)
        // A layer 1000 px wide with 10 percent moves 100 px right.
        block.translationX = block.size.width * translationXPercent / 100
        block.translationY = block.size.height * translationYPercent / 100
    }
}
