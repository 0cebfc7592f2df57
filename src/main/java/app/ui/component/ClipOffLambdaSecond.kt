package app.ui.component

import androidx.compose.ui.graphics.GraphicsLayerScope

// graphicsLayer block that turns clipping off
object ClipOffLambdaSecond : (GraphicsLayerScope) -> Unit {
    override fun invoke(scope: GraphicsLayerScope) {
        // Content drawn past the layer bounds stays visible, not cut.
        scope.clip = false
    }
}
