package app.ui.component

import androidx.compose.ui.graphics.GraphicsLayerScope

// graphicsLayer block that turns clipping off
object ClipOffLambda : (GraphicsLayerScope) -> Unit {
    override fun invoke(scope: GraphicsLayerScope) {
        // Content drawn past the layer bounds stays visible, not cut.
        scope.clip = false
    }
}
