/*
 * Applies fixed scale and translation values to a Compose graphics layer, wherever a graphics
 * layer block is expected.
 */
package app.ui.component

import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

class GraphicsTransformLayer(
    val scaleX: Float,
    val scaleY: Float,
    val translationX: Float,
    val translationY: Float
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(scope: GraphicsLayerScope) {
        scope.scaleX = scaleX
        scope.scaleY = scaleY
        scope.translationX = translationX
        scope.translationY = translationY
        // Pinning the origin to the top-left corner means scaling grows right and down from that
        // corner.
        scope.transformOrigin = TransformOrigin(0f, 0f)
    }
}
