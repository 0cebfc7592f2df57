/*
 * Applies a fixed scale and translation to a graphics layer, with scaling pivoting from the
 * top-left corner.
 */
package app.ui.component

import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

// Pre-computed lambda for zone layer graphicsLayer transform
class ZoneLayerTransformLambda(
    private val scaleX: Float,
    private val scaleY: Float,
    private val translationX: Float,
    private val translationY: Float
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(scope: GraphicsLayerScope) {
        scope.scaleX = scaleX
        scope.scaleY = scaleY
        scope.translationX = translationX
        scope.translationY = translationY
        // A (0,0) origin makes scaling grow from the top-left edge.
        scope.transformOrigin = TransformOrigin(0f, 0f)
    }
}
