package app.ui.component

import androidx.compose.ui.graphics.GraphicsLayerScope

/**
 * Layer block that only resets alpha to fully opaque.
 */
object ResetAlphaLayer : (GraphicsLayerScope) -> Unit {
    override fun invoke(scope: GraphicsLayerScope) {
        scope.alpha = 1f
    }
}
