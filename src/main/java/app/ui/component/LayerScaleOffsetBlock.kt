/*
 * Configures a Compose graphics layer with fixed scale factors anchored at the top-left corner,
 * then shifts it by percentages of the layer's own size.
 */
package app.ui.component

import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

/** Graphics layer: scale, and translation by percent of the layer size. */
internal class LayerScaleOffsetBlock(
    private val scaleX: Float,
    private val scaleY: Float,
    private val translationXPercent: Float,
    private val translationYPercent: Float
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(block: GraphicsLayerScope) {
        block.scaleX = scaleX
        block.scaleY = scaleY
        block.transformOrigin = TransformOrigin(0f, 0f)
        // The offset is a percent of the layer size: a width of 800 with 25 percent moves it 200
        // px.
        block.translationX = block.size.width * translationXPercent / 100
        block.translationY = block.size.height * translationYPercent / 100
    }
}
