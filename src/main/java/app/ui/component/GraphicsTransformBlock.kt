/*
 * Scales a graphics layer by one factor on both axes and shifts it by fixed offsets, letting it
 * draw outside its bounds.
 */
package app.ui.component

import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

internal class GraphicsTransformBlock(
    private val scale: Float,
    private val translationX: Float,
    private val translationY: Float
) : (GraphicsLayerScope) -> Unit {

    override fun invoke(gfx: GraphicsLayerScope) = with(gfx) {
        scaleX = scale
        scaleY = scale
        this.translationX = this@GraphicsTransformBlock.translationX
        this.translationY = this@GraphicsTransformBlock.translationY
        // The pivot is the top-left corner, so scaling keeps that corner in place.
        transformOrigin = TransformOrigin(0f, 0f)
        clip = false
    }
}
